/*
 * Downloads the many-QE files of one random geometry's project and then hands control to the next
 * downloader in a singly linked chain. Each instance holds a sample geometry and random geometry
 * pair, and looks up their projects from the NMDProject at download time. The download runs
 * through a TabsOperator, and its completion callback either starts the next link or, at the end
 * of the chain, reports the flag to the caller. setNextDownloader must be called before download
 * for the chain to continue.
 */
package jalvazo.app.grand.neuralmd.editor.dataset;

import jalvazo.app.NLFXMainController;
import jalvazo.app.grand.neuralmd.TabsOperator;
import jalvazo.app.project.editor.result.AllFilesDownloaded;
import jalvazo.project.Project;
import jalvazo.project.grand.neuralmd.NMDProject;
import jalvazo.project.grand.neuralmd.NMDProjectRandomGeometry;
import jalvazo.project.grand.neuralmd.NMDProjectSampleGeometry;

public final class ManyQEDownloader {

    private NMDProjectSampleGeometry projectSampleGeometry;

    private NMDProjectRandomGeometry projectRandomGeometry;

    private ManyQEDownloader nextDownloader;

    protected ManyQEDownloader(NMDProjectSampleGeometry projectSampleGeometry,
            NMDProjectRandomGeometry projectRandomGeometry) {

        if (projectSampleGeometry == null) {
            throw new IllegalArgumentException("projectSampleGeometry is null.");
        }

        if (projectRandomGeometry == null) {
            throw new IllegalArgumentException("projectRandomGeometry is null.");
        }

        this.projectSampleGeometry = projectSampleGeometry;
        this.projectRandomGeometry = projectRandomGeometry;
        this.nextDownloader = null;
    }

    protected void setNextDownloader(ManyQEDownloader nextDownloader) {
        this.nextDownloader = nextDownloader;
    }

    /**
     * Returns without calling onDownloaded when the controller, the NMD project or the random
     * geometry's project is null, so the chain stops there and later links never run.
     */
    protected void download(NLFXMainController mainController, NMDProject nmdProject, AllFilesDownloaded onDownloaded) {
        if (mainController == null) {
            return;
        }

        if (nmdProject == null) {
            return;
        }

        Project project = nmdProject.getProject(this.projectRandomGeometry);
        if (project == null) {
            return;
        }

        // The reference project for the sample geometry is not checked for null and is passed on
        // as it is.
        Project refProject = nmdProject.getProject(this.projectSampleGeometry);

        TabsOperator tabsOperator = new TabsOperator(mainController, nmdProject);
        tabsOperator.downloadAtManyQETab(project, refProject, this.projectRandomGeometry, downloaded -> {
            // hand over to the next downloader in the chain; only the last one reports the result
            if (this.nextDownloader != null) {
                this.nextDownloader.download(mainController, nmdProject, onDownloaded);

            } else if (onDownloaded != null) {
                onDownloaded.onAllFilesDownloaded(downloaded);
            }
        });
    }
}
