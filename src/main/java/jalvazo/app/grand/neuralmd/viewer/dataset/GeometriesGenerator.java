/*
 * Fills the many-QE work folder of a random geometry's project with numbered XYZ files, made by
 * one of three methods: random shifts of every atom of a source cell, evenly chosen frames of a
 * LAMMPS dump, or evenly chosen files from the Metropolis movie folder. generateGeometries checks
 * its inputs, empties the work folder, then writes the files one by one, reporting progress after
 * each and checking the stop flag between them. For a project with a remote server, source files
 * are first fetched through a tracked file. The stop flag is volatile, so stop can be called from
 * another thread during a run.
 */
package jalvazo.app.grand.neuralmd.viewer.dataset;

import jalvazo.atoms.model.Cell;
import jalvazo.atoms.model.Cell.Atom;
import jalvazo.com.file.FileTools;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.SSHServer;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.project.Project;
import jalvazo.project.grand.neuralmd.NMDProjectRandomGeometry;
import jalvazo.project.grand.neuralmd.RandomGeometryMethod;
import jalvazo.project.lammps.LMProject;
import jalvazo.project.manyqe.MQEProject;
import jalvazo.project.nnm.NNMProject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Writes the random geometries (geom_0001.xyz, ...) into the many-QE work folder of the random
 * geometry's project: atoms of the cell shifted at random, or evenly spaced frames of the LAMMPS dump or
 * of the Metropolis movie.
 */
public class GeometriesGenerator {

    private final RandomGeometry randomGeometry;

    private volatile boolean stopped;

    public GeometriesGenerator(RandomGeometry randomGeometry) {
        this.randomGeometry = randomGeometry;
        this.stopped = false;
    }

    public void stop() {
        this.stopped = true;
    }

    /** Whether all geometries are written; progress gets (index, size) after each. */
    public boolean generateGeometries(BiConsumer<Integer, Integer> progress) {
        NMDProjectRandomGeometry projectRandomGeometry =
                this.randomGeometry == null ? null : this.randomGeometry.getProjectRandomGeometry();
        // A missing random geometry gives total 0, so the call returns false before anything is
        // deleted.
        int total = projectRandomGeometry == null ? 0 : projectRandomGeometry.getTotalGeometries();
        Project project = this.randomGeometry == null ? null : this.randomGeometry.getProject();
        MQEProject mqeProject = project == null ? null : project.getMQEProject();
        File workDirectory = mqeProject == null ? null : mqeProject.getWorkDirectory();
        if (total <= 0 || workDirectory == null) {
            return false;
        }

        RandomGeometryMethod method = projectRandomGeometry.getMethod();
        File[] frames = null;
        Cell cell = null;
        if (method == RandomGeometryMethod.ATOMIC_SHIFT) {
            cell = this.sourceCell(project);
            // A zero or negative shift length is refused.
            if (cell == null || projectRandomGeometry.getShiftingLength() <= 0.0) {
                return false;
            }

        } else if (method == RandomGeometryMethod.MD_TRAJECTORY) {
            LMProject lmProject = project.getLMProject();
            // For a remote project, the dump is fetched from the server first.
            File dump = lmProject == null ? null : this.trackFile(project, lmProject.getDumpFile());
            if (dump == null || !dump.isFile()) {
                return false;
            }

            // frames holds only the dump file; which of its frames to take is decided while it is
            // read.
            frames = new File[] { dump };

        } else if (method == RandomGeometryMethod.METROPOLIS) {
            NNMProject nnmProject = project.getNNMProject();
            File movie = nnmProject == null ? null : nnmProject.getMovieDirectory();
            // Only regular files in the movie folder count, and they are then sorted by path.
            frames = movie == null ? null : movie.listFiles(File::isFile);
            if (frames == null || frames.length < 1) {
                return false;
            }

            Arrays.sort(frames);

        } else {
            return false;
        }

        // Every refusal happens before this point and leaves the old files in place; from here on
        // the folder is emptied, and a stop or an error leaves it partly written.
        FileTools.deleteAllFiles(workDirectory, false);
        workDirectory.mkdirs();

        try {
            // A non-null cell means ATOMIC_SHIFT, the only branch that sets it.
            if (cell != null) {
                for (int i = 0; i < total; i++) {
                    if (this.stopped) {
                        return false;
                    }

                    // Each geometry shifts the original cell afresh, so shifts do not build up
                    // from one file to the next.
                    this.shiftAtoms(cell, projectRandomGeometry.getShiftingLength()).writeXYZ(geometryFile(workDirectory, i));
                    progress(progress, i, total);
                }

                return true;
            }

            if (method == RandomGeometryMethod.MD_TRAJECTORY) {
                return this.writeDumpFrames(frames[0], project.getCell(), workDirectory, total, progress);
            }

            // Fewer movie frames than requested gives only that many files: 3 frames for 10
            // requested writes 3 files, reports a size of 3, and returns true.
            int size = Math.min(total, frames.length);
            for (int i = 0; i < size; i++) {
                if (this.stopped) {
                    return false;
                }

                // Only the chosen frames are fetched from a remote server, each one as it is
                // needed.
                File frame = this.trackFile(project, frames[frameIndex(i, size, frames.length)]);
                Cell.readXYZ(frame).writeXYZ(geometryFile(workDirectory, i));
                progress(progress, i, size);
            }

            return true;

        } catch (IOException e) {
            // A read or write error ends generation with false, leaving the files written so far.
            e.printStackTrace();
            return false;
        }
    }

    /** The cell to shift: the project's cell, first copied from the sample geometry's when empty. */
    private Cell sourceCell(Project project) {
        Cell cell = project.getCell();
        // A cell with no atoms is filled from the sample geometry's project cell and saved to the
        // project.
        if (cell != null && cell.numAtoms() < 1) {
            Project refProject = this.randomGeometry.getSampleGeometry() == null ? null
                    : this.randomGeometry.getSampleGeometry().getProject();
            Cell refCell = refProject == null ? null : refProject.getCell();
            if (refCell != null) {
                refCell.copyTo(cell, true);
                project.saveCell();
            }
        }

        // A cell that is still missing or empty leaves nothing to shift.
        return cell == null || cell.numAtoms() < 1 ? null : cell;
    }

    /** A copy of the cell, each atom moved by a random vector no longer than length. */
    private Cell shiftAtoms(Cell cell, double length) {
        Cell shifted = new Cell();
        // Only the copy is shifted, and the source cell stays unchanged.
        cell.copyTo(shifted, true);

        for (Atom atom : shifted.getAtoms()) {
            double dx, dy, dz;
            // Points of the cube from -1 to 1 are drawn until one falls inside the unit ball, so
            // directions are spread evenly and no atom moves farther than length; about 52% of
            // draws are kept.
            do {
                dx = 2.0 * Math.random() - 1.0;
                dy = 2.0 * Math.random() - 1.0;
                dz = 2.0 * Math.random() - 1.0;
            } while (dx * dx + dy * dy + dz * dz > 1.0);

            atom.setPosition(atom.getX() + length * dx, atom.getY() + length * dy, atom.getZ() + length * dz);
        }

        return shifted;
    }

    /** Index of the i-th of size frames taken evenly from count frames; the last one is always taken. */
    private static int frameIndex(int i, int size, int count) {
        // With count 10 and size 3: i = 0 gives floor(10/3)-1 = 2, i = 1 gives floor(20/3)-1 = 5,
        // and i = 2 gives 10-1 = 9. While size is at most count, the indices stay distinct and at
        // least 0.
        return (int) Math.floor((double) (i + 1) * count / size) - 1;
    }

    private static File geometryFile(File directory, int i) {
        // Numbers count from 1 with four digits, so i = 0 gives geom_0001.xyz; past 9999 the
        // number simply widens.
        return new File(directory, String.format("geom_%04d.xyz", i + 1));
    }

    private static void progress(BiConsumer<Integer, Integer> progress, int index, int size) {
        if (progress != null) {
            progress.accept(index, size);
        }
    }

    /** The local copy of the file, fetched from the project's server (same path below its sub-project folder) when remote. */
    private File trackFile(Project project, File file) {
        SSHServer sshServer = project.getRemoteSSHServer();
        // Without a server or a remote folder path, the local file is used as it is.
        String parent = sshServer == null ? null : project.getDirectoryPathForRemote();
        if (parent == null || file == null) {
            return file;
        }

        // A file in <project>/a/b gives the relative path a/b, and the regex cuts the first
        // segment to leave /b, so the remote parent becomes parent plus /b; a file directly in
        // <project>/a gives just parent.
        Path relative = project.getDirectory().toPath().relativize(file.getAbsoluteFile().getParentFile().toPath());
        TrackedFile trackedFile = new TrackedFile(file);
        trackedFile.setParentForRemote(parent + relative.toString().replace(File.separatorChar, '/').replaceFirst("^[^/]*", ""));
        Filoide filoide = FiloideFactory.getInstance().getFiloide(trackedFile, sshServer);
        File file0 = filoide == null ? null : filoide.getFile();
        // If the fetch gives no file, the local path comes back unchanged, and the caller's isFile
        // check or read decides what happens.
        return file0 == null ? file : file0;
    }

    /** Writes evenly spaced frames of a LAMMPS dump; atom types without an element column follow the cell's elements. */
    private boolean writeDumpFrames(File dump, Cell cell, File directory, int total,
            BiConsumer<Integer, Integer> progress) throws IOException {
        int count;
        try (BufferedReader reader = Files.newBufferedReader(dump.toPath())) {
            // A first pass counts frames by their TIMESTEP lines, so the chosen frames can be
            // spread over the whole file.
            count = (int) reader.lines().filter(line -> line.startsWith("ITEM: TIMESTEP")).count();
        }

        int size = Math.min(total, count);
        String[] elements = cell == null ? null : cell.getElements();
        // A dump with no TIMESTEP lines writes nothing and fails.
        if (size < 1) {
            return false;
        }

        try (BufferedReader reader = Files.newBufferedReader(dump.toPath())) {
            // A second pass reads straight through: frame counts the TIMESTEP lines seen, and a
            // frame is written when its atom-count line arrives and its number is the next chosen
            // index.
            int frame = -1;
            int written = 0;
            String line;
            while (written < size && (line = reader.readLine()) != null) {
                if (this.stopped) {
                    return false;
                }

                if (line.startsWith("ITEM: TIMESTEP")) {
                    frame++;
                } else if (line.startsWith("ITEM: NUMBER OF ATOMS") && frame == frameIndex(written, size, count)) {
                    this.readDumpFrame(reader, elements).writeXYZ(geometryFile(directory, written));
                    progress(progress, written, size);
                    written++;
                }
            }

            // Reading stops once size files are written; false means the file ended first.
            return written == size;
        }
    }

    private Cell readDumpFrame(BufferedReader reader, String[] elements) throws IOException {
        // Reads one frame from just after its ITEM: NUMBER OF ATOMS line: the atom count, the box
        // header, three bound lines, the atoms header, then natom atom lines.
        int natom = Integer.parseInt(reader.readLine().trim());
        String header = reader.readLine();
        // A header that names xy marks a tilted box, whose bound lines each carry a third, tilt
        // value.
        boolean tilted = header.contains("xy");
        double[][] bounds = new double[3][];
        for (int i = 0; i < 3; i++) {
            bounds[i] = Arrays.stream(reader.readLine().trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray();
        }

        double xy = tilted ? bounds[0][2] : 0.0;
        double xz = tilted ? bounds[1][2] : 0.0;
        double yz = tilted ? bounds[2][2] : 0.0;
        // The bounds given enclose the tilted box, so the tilts are taken back out. With bounds 0
        // and 12, xy 2 and xz 0: xlo = 0 - min(0,2,0,2) = 0 and xhi = 12 - max(0,2,0,2) = 10.
        double xlo = bounds[0][0] - Math.min(Math.min(0.0, xy), Math.min(xz, xy + xz));
        double xhi = bounds[0][1] - Math.max(Math.max(0.0, xy), Math.max(xz, xy + xz));
        double ylo = bounds[1][0] - Math.min(0.0, yz);
        double yhi = bounds[1][1] - Math.max(0.0, yz);
        // The rows are the box vectors a = (xhi-xlo, 0, 0), b = (xy, yhi-ylo, 0) and c = (xz, yz,
        // zhi-zlo); z needs no correction because no tilt reaches it.
        double[][] lattice = { { xhi - xlo, 0.0, 0.0 }, { xy, yhi - ylo, 0.0 }, { xz, yz, bounds[2][1] - bounds[2][0] } };
        double[] origin = { xlo, ylo, bounds[2][0] };

        List<String> columns = Arrays.asList(reader.readLine().trim().split("\\s+"));
        // The atoms header begins with the two tokens ITEM: ATOMS, so a column's index minus 2 is
        // its field in the atom lines; a missing column gives -3.
        int iElem = columns.indexOf("element") - 2;
        int iType = columns.indexOf("type") - 2;
        // Unwrapped xu is used when x is absent; when neither is present, xs is looked up and the
        // positions are taken as fractional.
        int iPos = Math.max(columns.indexOf("x"), columns.indexOf("xu")) - 2;
        boolean scaled = iPos < 0;
        iPos = scaled ? columns.indexOf("xs") - 2 : iPos;

        Cell cell = new Cell();
        cell.setLattice(lattice);
        for (int i = 0; i < natom; i++) {
            String[] values = reader.readLine().trim().split("\\s+");
            // An element column comes first; otherwise the type maps onto the cell's elements from
            // 1, so type 2 with elements {Si, O} gives O. A type out of range, or no element list,
            // yields X.
            String element = iElem >= 0 ? values[iElem] : null;
            if (element == null && iType >= 0 && elements != null) {
                int type = Integer.parseInt(values[iType]);
                element = type > 0 && type <= elements.length ? elements[type - 1] : null;
            }

            double[] r = new double[3];
            // The three position columns are read as consecutive fields starting at iPos.
            for (int j = 0; j < 3; j++) {
                r[j] = Double.parseDouble(values[iPos + j]);
            }

            double[] p = new double[3];
            for (int j = 0; j < 3; j++) {
                // Fractional positions become Cartesian as the sum of each fraction times its
                // lattice row, so (0.5, 0, 0) with a = (10, 0, 0) gives x = 5; Cartesian positions
                // are shifted by the box origin.
                p[j] = scaled ? r[0] * lattice[0][j] + r[1] * lattice[1][j] + r[2] * lattice[2][j] : r[j] - origin[j];
            }

            cell.addAtom(element == null ? "X" : element, p[0], p[1], p[2]);
        }

        return cell;
    }
}
