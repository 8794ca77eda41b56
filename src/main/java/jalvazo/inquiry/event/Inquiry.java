package jalvazo.inquiry.event;

import jalvazo.app.NLFXMainController;

import java.io.File;

/**
 * One inquiry read from the pipe: a line holding a file path asks to show that file; the answer
 * is the file's absolute path.
 */
public class Inquiry {

    private static final String EXIT = "#exit";

    /**
     * Null for a blank line, and for "#exit" (nothing to do).
     */
    public static Inquiry parseInquiry(String line) {
        String path = line == null ? null : line.trim();
        if (path == null || path.isEmpty() || EXIT.equalsIgnoreCase(path)) {
            return null;
        }

        return new Inquiry(path);
    }

    private final String path;

    private Inquiry(String path) {
        this.path = path;
    }

    /**
     * Shows the file (relative paths are taken from the working folder) and answers its absolute
     * path; null when there is no controller or no such file.
     */
    public String execute(NLFXMainController controller) {
        File file = new File(this.path).getAbsoluteFile();
        if (controller == null || !file.exists()) {
            return null;
        }

        controller.showFile(file.getPath());
        return file.getPath();
    }
}
