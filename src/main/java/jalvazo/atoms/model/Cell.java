/*
 * Holds a periodic cell, given as three lattice rows or null, and a list of atoms; it reads and
 * writes them as extended XYZ. Changes made through setLattice, addAtom and copyTo call changed,
 * which runs every registered callback. Moving an atom with setPosition changes it in place
 * without notifying, so callers then call changed. Atoms are kept in a copy-on-write list, so
 * iteration works on a snapshot taken when it starts.
 */
package jalvazo.atoms.model;

import jalvazo.com.str.SmartSplitter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lattice vectors (3x3, Angstrom, rows a, b, c; null when none) and atoms.
 */
public class Cell {

    /**
     * Group 1 is the text between the quotes after Lattice=, with spaces allowed around '='.
     */
    private static final Pattern PATTERN_LATTICE = Pattern.compile("Lattice\\s*=\\s*\"([^\"]*)\"");

    private double[][] lattice;

    /**
     * Copy-on-write, so loops here iterate a snapshot even if another thread adds atoms meanwhile.
     */
    private final List<Atom> atoms = new CopyOnWriteArrayList<>();

    private final List<Runnable> onChangedList = new CopyOnWriteArrayList<>();

    public Cell() {
        this.lattice = null;
    }

    /** Reads an XYZ file (extended-XYZ Lattice="..." in the comment line); IOException on a bad file. */
    public static Cell readXYZ(File file) throws IOException {
        if (file == null) {
            throw new IOException("no file is given.");
        }

        // Reads as UTF-8; malformed input makes readAllLines throw an IOException.
        List<String> lines = Files.readAllLines(file.toPath());
        String name = file.getName();
        int natom = -1;
        try {
            // An empty file parses "" and fails, like any non-number; a count of 0 is accepted.
            natom = Integer.parseInt(lines.isEmpty() ? "" : lines.get(0).trim());
        } catch (NumberFormatException e) {
            natom = -1;
        }
        if (natom < 0) {
            throw new IOException(name + ": the first line must be the number of atoms.");
        }

        Cell cell = new Cell();
        Matcher matcher = PATTERN_LATTICE.matcher(lines.size() > 1 ? lines.get(1) : "");
        if (matcher.find()) {
            // Values may be separated by spaces, tabs or commas; fewer than 9 throws, and extra
            // values are ignored. Values 0–2 form row a, 3–5 row b and 6–8 row c.
            double[] values = parseDoubles(SmartSplitter.split(matcher.group(1), ' ', '\t', ','), 9, name);
            cell.lattice = new double[][] {
                    { values[0], values[1], values[2] },
                    { values[3], values[4], values[5] },
                    { values[6], values[7], values[8] } };
        }

        for (int i = 0; i < natom; i++) {
            String[] tokens = 2 + i < lines.size() ? SmartSplitter.split(lines.get(2 + i), ' ', '\t') : null;
            if (tokens == null || tokens.length < 4) {
                throw new IOException(name + ": " + natom + " atoms are declared, but atom line " + (i + 1)
                        + " is missing or incomplete.");
            }

            double[] pos = parseDoubles(new String[] { tokens[1], tokens[2], tokens[3] }, 3, name);
            // Added straight to the list; the new cell has no listeners to notify yet.
            cell.atoms.add(new Atom(tokens[0], pos[0], pos[1], pos[2]));
        }

        return cell;
    }

    private static double[] parseDoubles(String[] tokens, int size, String name) throws IOException {
        // Only the first size tokens are parsed.
        if (tokens == null || tokens.length < size) {
            throw new IOException(name + ": " + size + " numbers are expected.");
        }

        double[] values = new double[size];
        for (int i = 0; i < size; i++) {
            try {
                values[i] = Double.parseDouble(tokens[i]);
            } catch (NumberFormatException e) {
                throw new IOException(name + ": not a number: " + tokens[i]);
            }
        }

        return values;
    }

    public void writeXYZ(File file) throws IOException {
        // PrintWriter(File) creates or truncates the file and writes in the platform default
        // charset.
        try (PrintWriter writer = new PrintWriter(file)) {
            writer.println(this.atoms.size());

            StringBuilder comment = new StringBuilder();
            if (this.lattice != null) {
                comment.append("Lattice=\"");
                for (int i = 0; i < 9; i++) {
                    // i / 3 is the row and i % 3 the column, so i = 5 writes lattice[1][2];
                    // numbers use Double's own string form.
                    comment.append(i > 0 ? " " : "").append(this.lattice[i / 3][i % 3]);
                }
                comment.append("\" ");
            }
            // The lattice part ends with a space, so the comment line reads Lattice="…"
            // Properties=species:S:1:pos:R:3.
            writer.println(comment.append("Properties=species:S:1:pos:R:3"));

            for (Atom atom : this.atoms) {
                // The element is left-aligned in 3 columns; each coordinate takes 14 columns with
                // 8 decimals.
                writer.printf("%-3s %14.8f %14.8f %14.8f%n", atom.element, atom.x, atom.y, atom.z);
            }
        }
    }

    public double[][] getLattice() {
        // Returns the stored array itself, so edits to it bypass the change callbacks.
        return this.lattice;
    }

    public void setLattice(double[][] lattice) {
        // An array with fewer than 3 rows clears the lattice; listeners are notified either way.
        this.lattice = copyLattice(lattice);
        this.changed();
    }

    private static double[][] copyLattice(double[][] lattice) {
        if (lattice == null || lattice.length < 3) {
            return null;
        }

        // Clones the first three rows only; any extra rows are dropped.
        return new double[][] { lattice[0].clone(), lattice[1].clone(), lattice[2].clone() };
    }

    public List<Atom> getAtoms() {
        // A read-only view of the live list, but the Atom objects in it can still be moved with
        // setPosition.
        return Collections.unmodifiableList(this.atoms);
    }

    public int numAtoms() {
        return this.atoms.size();
    }

    public void addAtom(String element, double x, double y, double z) {
        this.atoms.add(new Atom(element, x, y, z));
        this.changed();
    }

    /** The distinct elements in order of first appearance. */
    public String[] getElements() {
        Set<String> elements = new LinkedHashSet<>();
        for (Atom atom : this.atoms) {
            elements.add(atom.element);
        }

        // For atoms H, O, H, this gives [H, O].
        return elements.toArray(new String[0]);
    }

    /** Copies the atoms (and, with withLattice, the lattice) into the other cell. */
    public void copyTo(Cell cell, boolean withLattice) {
        // Copying into itself returns early, because clearing the target first would empty the
        // source too.
        if (cell == null || cell == this) {
            return;
        }

        cell.atoms.clear();
        for (Atom atom : this.getAtoms()) {
            // New Atom objects, so later moves in one cell do not affect the other.
            cell.atoms.add(new Atom(atom.element, atom.x, atom.y, atom.z));
        }

        // Without withLattice, the target keeps its own lattice.
        cell.lattice = withLattice ? copyLattice(this.lattice) : cell.lattice;
        // Notifies the target once, after all atoms and the lattice are in place.
        cell.changed();
    }

    /** Runs the callback after every change of atoms or lattice. */
    public void addOnChanged(Runnable onChanged) {
        if (onChanged == null) {
            return;
        }

        this.onChangedList.add(onChanged);
    }

    /** Tells the listeners that atoms were edited in place. */
    public void changed() {
        // Runs callbacks in registration order on the calling thread; an exception from one stops
        // the rest and reaches the caller.
        for (Runnable onChanged : this.onChangedList) {
            onChanged.run();
        }
    }

    /**
     * The element is fixed at construction; only the position can change, and it changes without
     * notifying the cell.
     */
    public static class Atom {

        private final String element;

        private double x;

        private double y;

        private double z;

        public Atom(String element, double x, double y, double z) {
            this.element = element;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public String getElement() {
            return this.element;
        }

        public double getX() {
            return this.x;
        }

        public double getY() {
            return this.y;
        }

        public double getZ() {
            return this.z;
        }

        public void setPosition(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
