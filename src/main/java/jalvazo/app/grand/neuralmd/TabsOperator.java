/*
 * Opens and switches project tabs for a grand neural-MD workflow. Each open path follows the same
 * steps: it sleeps briefly, and when no controller exists for the project it calls hideProject
 * until that returns false. It then sets the project's mode, hides chosen viewer menus, shows the
 * project through the main controller, and steps the project controller back through app modes
 * until NORMAL or a result mode. NNP opening also records the running type and then shows a hint,
 * starts a test run, or warns about missing data files. The random-geometry tabs (LAMMPS,
 * Metropolis, ManyQE) may first copy a reference cell into the project. The download methods open
 * the tab with results, move to the result explorer, download files, return to the grand project
 * view and report through a callback.
 */
package jalvazo.app.grand.neuralmd;

import jalvazo.app.NLFXMain;
import jalvazo.app.NLFXMainController;
import jalvazo.app.project.AppMode;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.editor.input.qe.QEInputEditorActions;
import jalvazo.app.project.editor.result.AllFilesDownloaded;
import jalvazo.app.project.viewer.ViewerActions;
import jalvazo.atoms.model.Cell;
import jalvazo.atoms.viewer.AtomsViewer;
import jalvazo.atoms.viewer.AtomsViewerInterface;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.SubProject;
import jalvazo.project.grand.neuralmd.NMDProject;
import jalvazo.project.grand.neuralmd.NMDProjectRandomGeometry;
import jalvazo.project.grand.neuralmd.RandomGeometryMethod;
import jalvazo.project.nnp.NNPProject;
import jalvazo.run.nnp.type.NNPRunningType;

import java.io.File;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

public final class TabsOperator {

    /**
     * Milliseconds slept before each tab is opened and again at the start of the download
     * callback.
     */
    private static final long SLEEP_BEFORE_OPENING_TAB = 150;

    private NLFXMainController mainController;
    private NMDProject nmdProject;

    /**
     * A null mainController is rejected here. A null nmdProject is accepted; it only skips showing
     * the grand project and saving its properties after a download.
     */
    public TabsOperator(NLFXMainController mainController, NMDProject nmdProject) {
        super();

        if (mainController == null) {
            throw new IllegalArgumentException("mainController is null.");
        }

        this.mainController = mainController;
        this.nmdProject = nmdProject;
    }

    /**
     * Returns the project instance that showProject hands back. It returns null when the input is
     * null or when showProject returns null.
     */
    public Project openNNPTab(Project project, NNPRunningType nnpRunningType) {
        if (project == null) {
            return null;
        }

        try {
            Thread.sleep(SLEEP_BEFORE_OPENING_TAB);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The loop has an empty body, so it relies on hideProject eventually returning false to
        // finish.
        if (this.mainController.getProjectController(project) == null) {
            while (this.mainController.hideProject(project)) {
                // do nothing
            }
        }

        // The mode is set before the menus are hidden and before showProject runs, so the tab is
        // shown in NNP mode.
        if (project.getMode() != ProjectMode.NNP) {
            project.setMode(ProjectMode.NNP);
        }

        ViewerActions.hideMenuOfModeler(project);
        ViewerActions.hideMenuOfDesigner(project);
        ViewerActions.hideMenuOfSaveAsFile(project);
        ViewerActions.hideMenuOfChangeCalc(project);
        ViewerActions.hideMenuOfGrandProject(project);

        // showProject may return a different Project, so every later step works on the returned
        // value.
        project = this.mainController.showProject(project, false);
        if (project == null) {
            return null;
        }

        NLFXProjectController projectController = this.mainController.getProjectController(project);
        if (projectController != null) {
            projectController.closeMenus();

            // The number of AppMode constants bounds the loop, so it ends even if goBackAppMode
            // never reaches NORMAL. For example, with five constants there are at most five steps
            // back.
            int maxAppMode = AppMode.values().length;
            for (int i = 0; i < maxAppMode; i++) {
                if (projectController.getAppMode() == AppMode.NORMAL) {
                    break;
                }

                projectController.goBackAppMode();
            }
        }

        // The running type is recorded whether or not a project controller was found.
        NNPProject nnpProject = project.getNNPProject();
        if (nnpProject != null) {
            nnpProject.setLatestRunningType(nnpRunningType);
        }

        // run
        if (nnpRunningType == NNPRunningType.Training) {
            // Training only shows a non-blocking information dialog, and the user starts the job
            // from the menu.
            Alert alert = new Alert(AlertType.INFORMATION);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText(new StringBuilder()
                            .append("Please set details of Neural Network Potential.")
                            .append(System.lineSeparator())
                            .append("And run training job (see the menu at left-bottom).")
                            .toString());
            alert.show();

        } else if (nnpRunningType == NNPRunningType.Testing) {
            // Testing starts the calculation at once, but only when a project controller exists.
            if (projectController != null) {
                projectController.runCalculation();
            }

        } else {
            // Every other running type, including null, leads to a check for training and testing
            // files.
            this.checkTrainAndTestData(nnpProject);
        }

        return project;
    }

    /**
     * Builds each data file from the project directory and the trimmed file name. A file counts as
     * prepared only if it is a regular file longer than zero bytes. One warning names whatever is
     * missing, and nothing is shown when both files are present.
     */
    private void checkTrainAndTestData(NNPProject nnpProject) {
        if (nnpProject == null) {
            return;
        }

        File trainFile = null;
        File testFile = null;

        File directory = nnpProject.getDirectory();
        if (directory != null) {
            String trainName = nnpProject.getTrainFileName();
            // A null, empty or whitespace-only name leaves the file null, so it is reported as not
            // prepared.
            trainName = trainName == null ? null : trainName.trim();
            if (trainName != null && (!trainName.isEmpty())) {
                trainFile = new File(directory, trainName);
            }

            String testName = nnpProject.getTestFileName();
            testName = testName == null ? null : testName.trim();
            if (testName != null && (!testName.isEmpty())) {
                testFile = new File(directory, testName);
            }
        }

        boolean hasTrainFile = false;
        try {
            // An exception from the file system queries is printed, and the file is treated as
            // absent.
            if (trainFile != null && trainFile.isFile() && trainFile.length() > 0) {
                hasTrainFile = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean hasTestFile = false;
        try {
            if (testFile != null && testFile.isFile() && testFile.length() > 0) {
                hasTestFile = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String message = null;

        // The checks run in order: both missing, then training missing, then testing missing. For
        // example, a valid training file with an empty test file gives "TESTING data has not been
        // prepared."
        if (!hasTrainFile && !hasTestFile) {
            message = "Neither TRAINING nor TESTING data have not been prepared.";

        } else if (!hasTrainFile) {
            message = "TRAINING data has not been prepared.";

        } else if (!hasTestFile) {
            message = "TESTING data has not been prepared.";
        }

        if (message != null) {
            Alert alert = new Alert(AlertType.WARNING);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText(message);
            alert.show();
        }
    }

    /**
     * Prepares the project like the NNP path but in QuantumESPRESSO mode, with only the SCF input
     * menu left. withModeler chooses whether the tab ends in the modeler or in NORMAL mode.
     */
    public Project openQETab(Project project, boolean withModeler) {
        if (project == null) {
            return null;
        }

        try {
            Thread.sleep(SLEEP_BEFORE_OPENING_TAB);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (this.mainController.getProjectController(project) == null) {
            while (this.mainController.hideProject(project)) {
                // do nothing
            }
        }

        if (project.getMode() != ProjectMode.QuantumESPRESSO) {
            project.setMode(ProjectMode.QuantumESPRESSO);
        }

        ViewerActions.hideMenuOfSaveAsFile(project);
        ViewerActions.hideMenuOfRun(project);
        ViewerActions.hideMenuOfResult(project);
        ViewerActions.hideMenuOfChangeCalc(project);
        ViewerActions.hideMenuOfGrandProject(project);

        QEInputEditorActions.showOnlyScfMenu(project);

        project = this.mainController.showProject(project, false);
        if (project == null) {
            return null;
        }

        NLFXProjectController projectController = this.mainController.getProjectController(project);
        if (projectController != null) {
            projectController.closeMenus();

            int maxAppMode = AppMode.values().length;
            if (withModeler) {

                // A controller already in MODELER is left unchanged. Otherwise it steps back to
                // NORMAL and then opens the modeler.
                if (projectController.getAppMode() != AppMode.MODELER) {
                    for (int i = 0; i < maxAppMode; i++) {
                        if (projectController.getAppMode() == AppMode.NORMAL) {
                            break;
                        }

                        projectController.goBackAppMode();
                    }

                    projectController.showModeler();
                }

            } else {

                for (int i = 0; i < maxAppMode; i++) {
                    if (projectController.getAppMode() == AppMode.NORMAL) {
                        break;
                    }

                    projectController.goBackAppMode();
                }
            }
        }

        return project;
    }

    /**
     * Delegates in LAMMPS mode with no random-geometry settings, so only withResult decides
     * whether the cell is refreshed.
     */
    public Project openLammpsTab(Project project, Project refProject, boolean withResult) {
        return this.openRandomGeometryTab(project, refProject, ProjectMode.LAMMPS, null, withResult);
    }

    /**
     * Delegates in NNMetropolis mode with no random-geometry settings.
     */
    public Project openMetropolisTab(Project project, Project refProject, boolean withResult) {
        return this.openRandomGeometryTab(project, refProject, ProjectMode.NNMetropolis, null, withResult);
    }

    /**
     * ManyQE passes projectRandomGeometry, because its method decides whether the reference cell
     * may overwrite the project cell.
     */
    public Project openManyQETab(Project project, Project refProject,
            NMDProjectRandomGeometry projectRandomGeometry, boolean withResult) {
        return this.openRandomGeometryTab(project, refProject, ProjectMode.ManyQE, projectRandomGeometry, withResult);
    }

    /**
     * Returns null for a null project or for any mode other than the three random-geometry modes.
     * Before the tab is shown it may copy a reference cell into the project.
     */
    private Project openRandomGeometryTab(Project project, Project refProject, ProjectMode projectMode,
            NMDProjectRandomGeometry projectRandomGeometry, boolean withResult) {
        if (project == null) {
            return null;
        }

        if (projectMode != ProjectMode.LAMMPS && projectMode != ProjectMode.NNMetropolis &&
                projectMode != ProjectMode.ManyQE) {
            return null;
        }

        this.preOpenRandomGeometryTab(project, projectMode);

        // The cell is refreshed only when no result view is asked for. For ManyQE the refresh is
        // also skipped while the source calculation is running or once it is done. For example,
        // withResult false with method METROPOLIS and metropolisHasCalculated true gives no copy.
        boolean toRefreshCell = !withResult;
        if (projectMode == ProjectMode.ManyQE) {
            RandomGeometryMethod method = projectRandomGeometry == null ? null : projectRandomGeometry.getMethod();
            if (method == RandomGeometryMethod.MD_TRAJECTORY) {
                toRefreshCell = toRefreshCell && (!CalculationsStatus.lammpsIsCalculating(project));
                toRefreshCell = toRefreshCell && (!CalculationsStatus.lammpsHasCalculated(project));

            } else if (method == RandomGeometryMethod.METROPOLIS) {
                toRefreshCell = toRefreshCell && (!CalculationsStatus.metropolisIsCalculating(project));
                toRefreshCell = toRefreshCell && (!CalculationsStatus.metropolisHasCalculated(project));
            }
        }

        if (toRefreshCell) {
            Cell refCell = null;
            if (refProject != null) {
                // LAMMPS and NNMetropolis take the cell from the reference's matching sub-project,
                // reading it before refreshSubProject is called. ManyQE selects no sub-project and
                // uses the reference project's own cell.
                SubProject refSubProject = null;
                if (projectMode == ProjectMode.LAMMPS) {
                    refSubProject = refProject.getLMProject();
                } else if (projectMode == ProjectMode.NNMetropolis) {
                    refSubProject = refProject.getNNMProject();
                }

                if (refSubProject != null) {
                    refCell = refSubProject.getCell();
                    refProject.refreshSubProject(refSubProject);
                } else {
                    refCell = refProject.getCell();
                }
            }

            if (refCell != null) {
                Cell cell = project.getCell();
                if (cell != null) {
                    // Copies into the project's existing cell. Nothing is copied when either cell
                    // is null.
                    refCell.copyTo(cell, true);
                }
            }
        }

        return this.openRandomGeometryTab(project, withResult);
    }

    /**
     * The controller is stepped back to NORMAL only when the mode actually changes, and always
     * before setMode. A null projectMode leaves the mode untouched.
     */
    private void preOpenRandomGeometryTab(Project project, ProjectMode projectMode) {
        if (project == null) {
            return;
        }

        try {
            Thread.sleep(SLEEP_BEFORE_OPENING_TAB);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (this.mainController.getProjectController(project) == null) {
            while (this.mainController.hideProject(project)) {
                // do nothing
            }
        }

        if (projectMode != null && project.getMode() != projectMode) {
            NLFXProjectController projectController = this.mainController.getProjectController(project);

            if (projectController != null) {
                int maxAppMode = AppMode.values().length;

                for (int i = 0; i < maxAppMode; i++) {
                    AppMode appMode = projectController.getAppMode();
                    if (appMode == AppMode.NORMAL) {
                        break;
                    }

                    projectController.goBackAppMode();
                }
            }

            project.setMode(projectMode);
        }
    }

    /**
     * Hides menus, shows the project and steps back toward NORMAL, then centers the cell in the
     * viewer. It returns the shown project, or null when showProject fails.
     */
    private Project openRandomGeometryTab(Project project, boolean withResult) {

        if (this.mainController == null) {
            return null;
        }

        if (project == null) {
            return null;
        }

        ViewerActions.hideMenuOfModeler(project);
        ViewerActions.hideMenuOfSaveAsFile(project);
        ViewerActions.hideMenuOfChangeCalc(project);
        ViewerActions.hideMenuOfGrandProject(project);

        project = this.mainController.showProject(project, false);
        if (project == null) {
            return null;
        }

        NLFXProjectController projectController = this.mainController.getProjectController(project);
        if (projectController != null) {
            projectController.closeMenus();

            int maxAppMode = AppMode.values().length;

            for (int i = 0; i < maxAppMode; i++) {
                AppMode appMode = projectController.getAppMode();
                if (appMode == AppMode.NORMAL) {
                    break;
                }

                // With withResult, a result mode that is already open is kept instead of being
                // left.
                if (withResult) {
                    if (appMode.isResult()) {
                        break;
                    }
                }

                projectController.goBackAppMode();
            }

            AtomsViewerInterface atomsViewer = projectController.getAtomsViewer();
            // Only a concrete AtomsViewer offers setCellToCenter, so other viewer implementations
            // are not centered.
            if (atomsViewer instanceof AtomsViewer) {
                ((AtomsViewer) atomsViewer).setCellToCenter();
            }

            // A result view is opened only if stepping back reached NORMAL. A result mode kept by
            // the loop is not reopened.
            if (withResult) {
                if (projectController.getAppMode() == AppMode.NORMAL) {
                    projectController.showResult();
                }
            }

            return project;
        }

        return project;
    }

    /**
     * Downloads in LAMMPS mode, with no ManyQE state checks.
     */
    public void downloadAtLammpsTab(Project project, Project refProject, AllFilesDownloaded onDownloaded) {
        this.downloadAtRandomGeometryTab(project, refProject, ProjectMode.LAMMPS, null, onDownloaded);
    }

    /**
     * Downloads in NNMetropolis mode, with no ManyQE state checks.
     */
    public void downloadAtMetropolisTab(Project project, Project refProject, AllFilesDownloaded onDownloaded) {
        this.downloadAtRandomGeometryTab(project, refProject, ProjectMode.NNMetropolis, null, onDownloaded);
    }

    /**
     * Downloads in ManyQE mode, where projectRandomGeometry controls whether a download is
     * attempted at all.
     */
    public void downloadAtManyQETab(Project project, Project refProject,
            NMDProjectRandomGeometry projectRandomGeometry, AllFilesDownloaded onDownloaded) {
        this.downloadAtRandomGeometryTab(project, refProject, ProjectMode.ManyQE, projectRandomGeometry, onDownloaded);
    }

    /**
     * An unsupported mode returns without invoking the callback. Every other failed precondition
     * reports false to a non-null onDownloaded.
     */
    private void downloadAtRandomGeometryTab(Project project, Project refProject, ProjectMode projectMode,
            NMDProjectRandomGeometry projectRandomGeometry, AllFilesDownloaded onDownloaded) {

        if (projectMode != ProjectMode.LAMMPS && projectMode != ProjectMode.NNMetropolis &&
                projectMode != ProjectMode.ManyQE) {
            return;
        }

        if (projectMode == ProjectMode.ManyQE) {
            boolean generated = false;
            boolean postedCalculation = false;
            boolean downloadedAllQEs = false;

            if (projectRandomGeometry != null) {
                generated = projectRandomGeometry.isGenerated();
                postedCalculation = projectRandomGeometry.isPostedCalculation();
                downloadedAllQEs = projectRandomGeometry.isDownloadedAllQEs();
            }

            // A ManyQE download runs only when the geometries are generated, the calculation is
            // posted and the files are not yet all downloaded. For example, true, true and false
            // proceeds, while a null projectRandomGeometry reports false.
            if (downloadedAllQEs || (!generated) || (!postedCalculation)) {
                if (onDownloaded != null) {
                    onDownloaded.onAllFilesDownloaded(false);
                }

                return;
            }
        }

        // Downloading needs a remote SSH server on the project.
        if (project == null || project.getRemoteSSHServer() == null) {
            if (onDownloaded != null) {
                onDownloaded.onAllFilesDownloaded(false);
            }

            return;
        }

        // withResult is true here, so the project's cell is never overwritten by the reference.
        Project openedProject = this.openRandomGeometryTab(project, refProject, projectMode,
                projectRandomGeometry, true);

        NLFXProjectController projectController = null;
        if (openedProject != null) {
            projectController = this.mainController.getProjectController(openedProject);
        }

        if (projectController == null) {
            if (onDownloaded != null) {
                onDownloaded.onAllFilesDownloaded(false);
            }

            return;
        }

        // Steps back until RESULT_EXPLORER, with at most as many steps as there are AppMode
        // constants.
        int maxAppMode = AppMode.values().length;
        for (int i = 0; i < maxAppMode; i++) {
            AppMode appMode = projectController.getAppMode();
            if (appMode == AppMode.RESULT_EXPLORER) {
                break;
            }

            projectController.goBackAppMode();
        }

        // The callback sleeps first, then shows the grand project again, updates and saves the
        // ManyQE flag, and finally forwards the download result.
        projectController.downloadAllFiles(true, downloaded -> {
            try {
                Thread.sleep(SLEEP_BEFORE_OPENING_TAB);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (this.nmdProject != null) {
                this.mainController.showGrandProject(this.nmdProject);
            }

            if (projectMode == ProjectMode.ManyQE && projectRandomGeometry != null) {
                boolean hasCalculated = CalculationsStatus.manyqeHasCalculated(project);
                // The flag becomes true only when the ManyQE calculation has finished and the
                // download succeeded. Downloaded true but not yet calculated stores false, so a
                // later call downloads again.
                projectRandomGeometry.setDownloadedAllQEs(hasCalculated && downloaded);

                if (this.nmdProject != null) {
                    // Persists the updated downloaded flag with the grand project's properties.
                    this.nmdProject.saveProperty();
                }
            }

            // Forwards the download result unchanged.
            if (onDownloaded != null) {
                onDownloaded.onAllFilesDownloaded(downloaded);
            }
        });
    }
}
