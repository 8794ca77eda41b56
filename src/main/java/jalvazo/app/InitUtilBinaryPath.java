/*
 * Fills in default executable and Python interpreter locations at startup, and leaves any path
 * that is already set untouched. setBinaryPath picks one operating-system branch. On Windows and
 * Linux that branch fills the QEPath, LMPath and NMDPath singletons with files under a relative
 * exec directory; on Mac it fills only QE and LAMMPS, under the application support directory and
 * without MPI paths. It then resolves the two Python environments through setPythonPath, which may
 * copy the default PythonPath or search the home directory for a conda installation. Every value
 * is written only when the singleton still holds null or a blank string.
 */
package jalvazo.app;

import jalvazo.com.env.Environments;
import jalvazo.com.path.LMPath;
import jalvazo.com.path.NMDPath;
import jalvazo.com.path.PythonPath;
import jalvazo.com.path.QEPath;

import java.io.File;
import java.util.Arrays;

/**
 * InitUtil class for setting paths of binaries and python.
 */
public final class InitUtilBinaryPath {

    private InitUtilBinaryPath() {
    }

    /**
     * The branches are exclusive, so when no OS check matches, no binary path is set, but the
     * Python lookup below still runs.
     */
    protected static void setBinaryPath() {
        if (Environments.isWindows()) {
            String dirName = "exec.WIN";
            setQEBinaryPathWindows(dirName);
            setLMBinaryPathWindows(dirName);
            setNMDBinaryPathWindows(dirName);
        } else if (Environments.isLinux()) {
            String dirName = "exec.LINUX";
            setQEBinaryPathLinux(dirName);
            setLMBinaryPathLinux(dirName);
            setNMDBinaryPathLinux(dirName);
        } else if (Environments.isMac()) {
            String dirName = "exec.MAC";
            setQEBinaryPathMac(dirName);
            setLMBinaryPathMac(dirName);
        }

        // oc20 is resolved with isOC20 true, so it may inherit the default interpreter; m3gnet
        // relies only on the conda search.
        setPythonPath("oc20", true);
        setPythonPath("m3gnet", false);
    }

    private static void setQEBinaryPathWindows(String dirName) {
        if (dirName == null || dirName.isEmpty()) {
            return;
        }

        // The directory name is relative, so it resolves against the process working directory;
        // for example, exec.WIN gives exec.WIN/qe and exec.WIN/mpi.
        File execDir = new File(dirName);

        String qePath = QEPath.getInstance().getPath();
        // A blank value counts as unset: trim() makes a path of only spaces take the default as
        // well.
        if (qePath == null || qePath.trim().isEmpty()) {
            QEPath.getInstance().setPath(new File(execDir, "qe"));
        }

        String mpiPath = QEPath.getInstance().getMPIPath();
        if (mpiPath == null || mpiPath.trim().isEmpty()) {
            QEPath.getInstance().setMPIPath(new File(execDir, "mpi"));
        }
    }

    private static void setQEBinaryPathLinux(String dirName) {
        if (dirName == null || dirName.isEmpty()) {
            return;
        }

        File execDir = new File(dirName);

        String qePath = QEPath.getInstance().getPath();
        if (qePath == null || qePath.trim().isEmpty()) {
            QEPath.getInstance().setPath(new File(execDir, "qe_parallel"));
        }

        String mpiPath = QEPath.getInstance().getMPIPath();
        if (mpiPath == null || mpiPath.trim().isEmpty()) {
            // On Linux the MPI path goes one level deeper, to exec.LINUX/mpi/bin, while on Windows
            // it is exec.WIN/mpi itself.
            File mpiDir = new File(execDir, "mpi");
            QEPath.getInstance().setMPIPath(new File(mpiDir, "bin"));
        }
    }

    private static void setQEBinaryPathMac(String dirName) {
        if (dirName == null || dirName.isEmpty()) {
            return;
        }

        // On Mac the exec directory comes from the application support area instead of the working
        // directory; a null result leaves the QE path untouched.
        File execDir = Environments.getMacOS().getApplicationSupportDirectory(dirName);
        if (execDir == null) {
            return;
        }

        String qePath = QEPath.getInstance().getPath();
        if (qePath == null || qePath.trim().isEmpty()) {
            QEPath.getInstance().setPath(new File(execDir, "qe_serial"));
        }
    }

    private static void setLMBinaryPathWindows(String dirName) {
        if (dirName == null || dirName.isEmpty()) {
            return;
        }

        File execDir = new File(dirName);

        String lmPath = LMPath.getInstance().getPath();
        if (lmPath == null || lmPath.trim().isEmpty()) {
            LMPath.getInstance().setPath(new File(execDir, "lammps"));
        }

        String mpiPath = LMPath.getInstance().getMPIPath();
        if (mpiPath == null || mpiPath.trim().isEmpty()) {
            LMPath.getInstance().setMPIPath(new File(execDir, "mpi"));
        }
    }

    private static void setLMBinaryPathLinux(String dirName) {
        if (dirName == null || dirName.isEmpty()) {
            return;
        }

        File execDir = new File(dirName);

        String lmPath = LMPath.getInstance().getPath();
        if (lmPath == null || lmPath.trim().isEmpty()) {
            LMPath.getInstance().setPath(new File(execDir, "lammps_parallel"));
        }

        String mpiPath = LMPath.getInstance().getMPIPath();
        if (mpiPath == null || mpiPath.trim().isEmpty()) {
            File mpiDir = new File(execDir, "mpi");
            LMPath.getInstance().setMPIPath(new File(mpiDir, "bin"));
        }
    }

    private static void setLMBinaryPathMac(String dirName) {
        if (dirName == null || dirName.isEmpty()) {
            return;
        }

        File execDir = Environments.getMacOS().getApplicationSupportDirectory(dirName);
        if (execDir == null) {
            return;
        }

        String lmPath = LMPath.getInstance().getPath();
        if (lmPath == null || lmPath.trim().isEmpty()) {
            // The Mac default is the serial build, matching qe_serial, while Linux uses the
            // _parallel builds.
            LMPath.getInstance().setPath(new File(execDir, "lammps_serial"));
        }
    }

    private static void setNMDBinaryPathWindows(String dirName) {
        if (dirName == null || dirName.isEmpty()) {
            return;
        }

        File execDir = new File(dirName);

        String nmdPath = NMDPath.getInstance().getPath();
        if (nmdPath == null || nmdPath.trim().isEmpty()) {
            NMDPath.getInstance().setPath(new File(execDir, "neuralmd"));
        }

        String mpiPath = NMDPath.getInstance().getMPIPath();
        if (mpiPath == null || mpiPath.trim().isEmpty()) {
            NMDPath.getInstance().setMPIPath(new File(execDir, "mpi"));
        }

        String licPath = NMDPath.getInstance().getLicensePath();
        if (licPath == null || licPath.trim().isEmpty()) {
            // The license file is relative to the working directory (license/neumd.lic), not to
            // the exec directory passed in.
            NMDPath.getInstance().setLicensePath(new File("license", "neumd.lic"));
        }
    }

    private static void setNMDBinaryPathLinux(String dirName) {
        if (dirName == null || dirName.isEmpty()) {
            return;
        }

        File execDir = new File(dirName);

        String nmdPath = NMDPath.getInstance().getPath();
        if (nmdPath == null || nmdPath.trim().isEmpty()) {
            NMDPath.getInstance().setPath(new File(execDir, "neuralmd"));
        }

        String mpiPath = NMDPath.getInstance().getMPIPath();
        if (mpiPath == null || mpiPath.trim().isEmpty()) {
            File mpiDir = new File(execDir, "mpi");
            NMDPath.getInstance().setMPIPath(new File(mpiDir, "bin"));
        }

        String licPath = NMDPath.getInstance().getLicensePath();
        if (licPath == null || licPath.trim().isEmpty()) {
            NMDPath.getInstance().setLicensePath(new File("license", "neumd.lic"));
        }
    }

    /**
     * Resolves the interpreter for one named environment. A path that is already set wins. For
     * oc20, a non-blank default PythonPath is copied together with its command. Otherwise the
     * best-ranked conda-like folder in the home directory is searched for an executable python,
     * and that file's parent directory and name become the path and command. Each failure returns
     * quietly and leaves the path unset.
     */
    private static void setPythonPath(String env, boolean isOC20) {
        String pythonPath =  PythonPath.getInstance(env).getPath();
        if (pythonPath != null && !pythonPath.trim().isEmpty()) {
            return;
        }

        if (isOC20) {
            // getInstance() with no argument is the default environment; its path and command are
            // copied together so they stay paired.
            String defaultPath = PythonPath.getInstance().getPath();
            if (defaultPath != null && !defaultPath.trim().isEmpty()) {
                PythonPath.getInstance(env).setPath(defaultPath);
                PythonPath.getInstance(env).setCommand(PythonPath.getInstance().getCommand());
                return;
            }
        }

        String homePath = Environments.getHomePathRegular();
        if (homePath == null || homePath.isEmpty()) {
            return;
        }

        File condaDir = null;
        try {
            File homeDir = new File(homePath);
            if (!homeDir.isDirectory()) {
                return;
            }

            // Keeps only subdirectories whose lower-cased name starts with anaconda, miniconda or
            // conda; an exception on one entry excludes that entry instead of ending the scan.
            File[] dirList = homeDir.listFiles(file -> {
                try {
                    if (file != null && file.isDirectory()) {
                        String name = file.getName();
                        if (name != null && !name.isEmpty()) {
                            name = name.toLowerCase();
                            return name.startsWith("anaconda") || name.startsWith("miniconda") || name.startsWith("conda");
                        }
                    }

                    return false;
                } catch (Exception e) {
                    return false;
                }
            });

            if (dirList == null || dirList.length < 1) {
                return;
            }

            // Orders folders by prefix rank (anaconda 0, miniconda 1, conda 2) and then by name,
            // so anaconda3 precedes miniconda3 and anaconda2 precedes anaconda3. Ranking uses the
            // name as stored, so a folder such as Anaconda3, which the case-insensitive filter
            // admits, gets rank 3 and sorts after the others.
            Arrays.sort(dirList, (dir1, dir2) -> {
                String name1 = dir1 == null ? null : dir1.getName();
                String name2 = dir2 == null ? null : dir2.getName();

                if (name1 == null && name2 == null) {
                    return 0;
                } else if (name1 == null) {
                    return 1;
                } else if (name2 == null) {
                    return -1;
                }

                int rank1;
                if (name1.startsWith("anaconda")) {
                    rank1 = 0;
                } else if (name1.startsWith("miniconda")) {
                    rank1 = 1;
                } else if (name1.startsWith("conda")) {
                    rank1 = 2;
                } else {
                    rank1 = 3;
                }

                int rank2;
                if (name2.startsWith("anaconda")) {
                    rank2 = 0;
                } else if (name2.startsWith("miniconda")) {
                    rank2 = 1;
                } else if (name2.startsWith("conda")) {
                    rank2 = 2;
                } else {
                    rank2 = 3;
                }

                if (rank1 < rank2) {
                    return -1;
                } else if (rank1 > rank2) {
                    return 1;
                } else {
                    return name1.compareTo(name2);
                }
            });

            // Only the first folder after sorting is examined; if it holds no usable interpreter,
            // lower-ranked folders are not tried.
            condaDir = dirList[0];
            if (condaDir == null || !condaDir.isDirectory()) {
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (isOC20) {
            // The oc20 interpreter is looked for in a named conda environment, for example
            // <home>/anaconda3/envs/ocp-models, while m3gnet uses the base installation.
            condaDir = new File(condaDir, "envs");
            condaDir = new File(condaDir, "ocp-models");
        }

        File binDir = new File(condaDir, "bin");

        // Candidates are tried in array order. On Windows the folder root comes before bin;
        // elsewhere bin comes first. In both cases python comes before python3.
        File[] pythonFiles = null;
        if (Environments.isWindows()) {
            pythonFiles = new File[] {
                    new File(condaDir, "python.exe"),
                    new File(condaDir, "python3.exe"),
                    new File(binDir, "python.exe"),
                    new File(binDir, "python3.exe") };
        } else {
            pythonFiles = new File[] {
                    new File(binDir, "python"),
                    new File(binDir, "python3"),
                    new File(condaDir, "python"),
                    new File(condaDir, "python3") };
        }

        File pythonFile = null;
        for (File pythonFile_ : pythonFiles) {
            try {
                // A candidate must be a regular file the process may execute; an exception here
                // only skips that candidate.
                if (pythonFile_.isFile() && pythonFile_.canExecute()) {
                    pythonFile = pythonFile_;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (pythonFile == null) {
            return;
        }

        File pythonDir = pythonFile.getParentFile();
        if (pythonDir == null) {
            return;
        }

        String pythonName = pythonFile.getName();
        if (pythonName == null || pythonName.isEmpty()) {
            return;
        }

        // The directory and the bare file name are stored separately, for example
        // <home>/miniconda3/bin and python3.
        PythonPath.getInstance(env).setPath(pythonDir);
        PythonPath.getInstance(env).setCommand(pythonName);
    }
}
