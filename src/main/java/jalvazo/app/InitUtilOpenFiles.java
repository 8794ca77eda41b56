/*
 * Opens files named at launch and, on Mac, files sent to the running application. showInitialFiles
 * passes the raw command-line parameters to a background routine. That routine hands each path to
 * the controller's showFile and pauses between paths. On Mac it also installs a glass toolkit
 * event handler that sends open-file events through the same routine.
 */
package jalvazo.app;

import jalvazo.com.env.Environments;

import java.util.Arrays;
import java.util.List;

import javafx.application.Application;

/**
 * InitUtil class for opening files.
 */
public final class InitUtilOpenFiles {

    /**
     * Pause in milliseconds after each path, spacing out successive showFile calls.
     */
    private static final long SLEEP_TIME_FOR_INIT_FILES = 750L;

    private InitUtilOpenFiles() {
    }

    protected static void showInitialFiles(Application application, NLFXMainController controller) {
        if (controller == null) {
            return;
        }

        Application.Parameters parameters = application == null ? null : application.getParameters();
        if (parameters != null) {
            showInitialFiles(controller, parameters.getRaw());
        }

        if (Environments.isMac()) {
            setOpenFilesHandlerMac(controller);
        }
    }

    private static void showInitialFiles(NLFXMainController controller, List<String> pathList) {
        if (controller == null) {
            return;
        }

        if (pathList == null || pathList.isEmpty()) {
            return;
        }

        // A separate thread keeps the caller from blocking during the pauses; paths are shown in
        // list order, and null or empty entries are skipped but still followed by a pause.
        Thread thread = new Thread(() -> {
            for (String path : pathList) {
                if (path != null && !path.isEmpty()) {
                    controller.showFile(path);
                }
                // Object.wait requires holding the list's monitor; here it serves as a timed pause
                // of up to SLEEP_TIME_FOR_INIT_FILES, taken after the last path too.
                synchronized (pathList) {
                    try {
                        pathList.wait(SLEEP_TIME_FOR_INIT_FILES);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        thread.start();
    }

    private static void setOpenFilesHandlerMac(NLFXMainController controller) {
        if (controller == null) {
            return;
        }

        com.sun.glass.ui.Application sunApplication = com.sun.glass.ui.Application.GetApplication();
        if (sunApplication != null) {
            sunApplication.setEventHandler(new FileOpeningHandler(controller));
        }
    }

    /**
     * Adapts Mac open-file events to showInitialFiles; the constructor rejects a null controller,
     * so the handler never forwards to null.
     */
    private static class FileOpeningHandler extends com.sun.glass.ui.Application.EventHandler {

        private NLFXMainController controller;

        public FileOpeningHandler(NLFXMainController controller) {
            if (controller == null) {
                throw new IllegalArgumentException("controller is null.");
            }

            this.controller = controller;
        }

        @Override
        public void handleOpenFilesAction(com.sun.glass.ui.Application sunApplication, long time, String[] filenames) {
            // The superclass handler runs first, and then each batch of names gets its own
            // background thread.
            super.handleOpenFilesAction(sunApplication, time, filenames);
            if (filenames != null && filenames.length > 0) {
                showInitialFiles(controller, Arrays.asList(filenames));
            }
        }
    }
}
