/*
 * Selects random geometries from an NMD project's sample geometries for training, testing or both,
 * and either gathers their many-QE projects or downloads their files one geometry at a time. Both
 * methods walk a copy of the project data, sample geometries by index and random geometries within
 * each by index. Only geometries that are generated and have a posted calculation qualify.
 * getManyQEs returns the matching MQEProjects as an array. downloadManyQEs also skips geometries
 * already fully downloaded or without a remote SSH server, links one ManyQEDownloader per
 * remaining geometry into a chain, and starts its head.
 */
package jalvazo.app.grand.neuralmd.editor.dataset;

import jalvazo.app.NLFXMainController;
import jalvazo.app.project.editor.result.AllFilesDownloaded;
import jalvazo.project.Project;
import jalvazo.project.grand.neuralmd.NMDProject;
import jalvazo.project.grand.neuralmd.NMDProjectData;
import jalvazo.project.grand.neuralmd.NMDProjectProperty;
import jalvazo.project.grand.neuralmd.NMDProjectRandomGeometry;
import jalvazo.project.grand.neuralmd.NMDProjectSampleGeometry;
import jalvazo.project.manyqe.MQEProject;

import java.util.ArrayList;
import java.util.List;

public final class ManyQEsDriver {

    private NLFXMainController mainController;

    private NMDProject nmdProject;

    /**
     * Both arguments are required, so the methods below use the fields without null checks.
     */
    protected ManyQEsDriver(NLFXMainController mainController, NMDProject nmdProject) {

        if (mainController == null) {
            throw new IllegalArgumentException("mainController is null.");
        }

        if (nmdProject == null) {
            throw new IllegalArgumentException("nmdProject is null.");
        }

        this.mainController = mainController;
        this.nmdProject = nmdProject;
    }

    /**
     * Returns null rather than an empty array when neither flag is set, when there are no sample
     * geometries, or when no matching geometry has an MQE project.
     */
    protected MQEProject[] getManyQEs(boolean training, boolean testing) {
        if (!training && !testing) {
            return null;
        }

        NMDProjectProperty projectProperty = this.nmdProject.getProperty();
        NMDProjectData projectData = (projectProperty == null ? null : projectProperty.getData());
        // Iteration runs over the object returned by copyData() rather than over the property's
        // data itself.
        projectData = (projectData == null ? null : projectData.copyData());
        int numSampleGeoms = (projectData == null ? 0 : projectData.numSampleGeometries());
        if (numSampleGeoms < 1) {
            return null;
        }

        List<MQEProject> mqeProjects = null;

        for (int i = 0; i < numSampleGeoms; i++) {
            NMDProjectSampleGeometry projectSampleGeometry = projectData.getSampleGeometry(i);
            if (projectSampleGeometry == null) {
                continue;
            }

            int numRandomGeoms = projectSampleGeometry.numRandomGeometries();
            if (numRandomGeoms < 1) {
                continue;
            }

            for (int j = 0; j < numRandomGeoms; j++) {
                NMDProjectRandomGeometry projectRandomGeometry = projectSampleGeometry.getRandomGeometry(j);
                if (projectRandomGeometry == null) {
                    continue;
                }

                if (projectRandomGeometry.isGenerated() && projectRandomGeometry.isPostedCalculation()) {
                    // A geometry is kept if any requested role matches. For example, with
                    // training=true and testing=false, a geometry marked only for testing gives
                    // false for both flags and is skipped.
                    boolean usedToTrain = training && projectRandomGeometry.isUsedToTrain();
                    boolean usedToTest = testing && projectRandomGeometry.isUsedToTest();

                    if (usedToTrain || usedToTest) {
                        Project project = this.nmdProject.getProject(projectRandomGeometry);
                        MQEProject mqeProject = (project == null ? null : project.getMQEProject());

                        if (mqeProject != null) {
                            // The list is created lazily, so a null list at the end means nothing
                            // matched.
                            if (mqeProjects == null) {
                                mqeProjects = new ArrayList<>();
                            }

                            mqeProjects.add(mqeProject);
                        }
                    }
                }
            }
        }

        if (mqeProjects == null || mqeProjects.isEmpty()) {
            return null;
        }

        return mqeProjects.toArray(new MQEProject[mqeProjects.size()]);
    }

    /**
     * Unlike the other empty cases, passing false for both flags returns without calling
     * onDownloaded.
     */
    protected void downloadManyQEs(boolean training, boolean testing, AllFilesDownloaded onDownloaded) {
        if (!training && !testing) {
            return;
        }

        NMDProjectProperty projectProperty = this.nmdProject.getProperty();
        NMDProjectData projectData = (projectProperty == null ? null : projectProperty.getData());
        projectData = (projectData == null ? null : projectData.copyData());
        int numSampleGeoms = (projectData == null ? 0 : projectData.numSampleGeometries());
        if (numSampleGeoms < 1) {
            if (onDownloaded != null) {
                onDownloaded.onAllFilesDownloaded(false);
            }
            return;
        }

        ManyQEDownloader lastDownloader = null;
        List<ManyQEDownloader> downloaders = null;

        for (int i = 0; i < numSampleGeoms; i++) {
            NMDProjectSampleGeometry projectSampleGeometry = projectData.getSampleGeometry(i);
            if (projectSampleGeometry == null) {
                continue;
            }

            int numRandomGeoms = projectSampleGeometry.numRandomGeometries();
            if (numRandomGeoms < 1) {
                continue;
            }

            for (int j = 0; j < numRandomGeoms; j++) {
                NMDProjectRandomGeometry projectRandomGeometry = projectSampleGeometry.getRandomGeometry(j);
                if (projectRandomGeometry == null) {
                    continue;
                }

                // Geometries whose QE files are all downloaded are left out, so repeated calls
                // only fetch what is still missing.
                if (projectRandomGeometry.isGenerated() && projectRandomGeometry.isPostedCalculation()
                        && !projectRandomGeometry.isDownloadedAllQEs()) {
                    Project project = this.nmdProject.getProject(projectRandomGeometry);
                    // A geometry whose project has no remote SSH server is skipped before the role
                    // check, since there is nowhere to download from.
                    if (project == null || project.getRemoteSSHServer() == null) {
                        continue;
                    }

                    boolean usedToTrain = training && projectRandomGeometry.isUsedToTrain();
                    boolean usedToTest = testing && projectRandomGeometry.isUsedToTest();

                    if (usedToTrain || usedToTest) {
                        if (downloaders == null) {
                            downloaders = new ArrayList<>();
                        }

                        // link the downloaders so that they run one after another
                        ManyQEDownloader downloader = new ManyQEDownloader(projectSampleGeometry, projectRandomGeometry);
                        downloader.setNextDownloader(null);
                        downloaders.add(downloader);

                        // Each new downloader is attached to the previous one, so the chain
                        // follows the walk order. For example, qualifying geometries A, B and C
                        // give A→B→C, with C's next left null, so only C reports to onDownloaded.
                        if (lastDownloader != null) {
                            lastDownloader.setNextDownloader(downloader);
                        }

                        lastDownloader = downloader;
                    }
                }
            }
        }

        // When no geometry qualifies, the caller is still told false, so a waiting caller is not
        // left without an answer.
        if (downloaders == null || downloaders.isEmpty()) {
            if (onDownloaded != null) {
                onDownloaded.onAllFilesDownloaded(false);
            }
            return;
        }

        ManyQEDownloader firstDownloader = downloaders.get(0);
        if (firstDownloader == null) {
            if (onDownloaded != null) {
                onDownloaded.onAllFilesDownloaded(false);
            }
            return;
        }

        // Only the head is started. The rest run from each link's completion callback, and the
        // final outcome reaches onDownloaded only from the last link.
        firstDownloader.download(this.mainController, this.nmdProject, onDownloaded);
    }
}
