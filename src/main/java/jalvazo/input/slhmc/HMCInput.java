/*
 * Reads a file of "key value" lines into one namelist named SLHMC and writes it back. load empties
 * that same namelist and refills it line by line through HMCCommand, so holders of getNamelist
 * keep a live object, and its onChanged callback runs for each removal and each set. toText
 * rebuilds HMCCommand lines from the namelist, sorts them and aligns them. save writes that text
 * to the file.
 */
package jalvazo.input.slhmc;

import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The SLHMC input: one "key value" a line, read through HMCCommand into a namelist.
 */
public class HMCInput {

    private final File file;

    private final QENamelist namelist;

    public HMCInput(File file) {
        this.file = file;
        this.namelist = new QENamelist("SLHMC");
        // The namelist is new here and has no callback yet, so this first read notifies nothing.
        this.load();
    }

    public File getFile() {
        return this.file;
    }

    public QENamelist getNamelist() {
        return this.namelist;
    }

    /** Reads the file into the same namelist; blank lines and comments (# or !) are skipped. */
    public void load() {
        // getValues returns a copy, so removing entries inside the loop does not disturb the
        // iteration.
        for (QEValue value : this.namelist.getValues()) {
            this.namelist.removeValue(value.getName());
        }

        // A missing file leaves the namelist empty.
        if (this.file == null || !this.file.isFile()) {
            return;
        }

        try {
            for (String line : Files.readAllLines(this.file.toPath())) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!")) {
                    continue;
                }

                try {
                    HMCCommand command = new HMCCommand(trimmed);
                    this.namelist.setValue(command.getKey(), command.getValue());
                } catch (IllegalArgumentException e) {
                    // only this line is dropped
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The input text: commands sorted, keys padded to one width. */
    public String toText() {
        List<HMCCommand> commands = new ArrayList<>();
        int length = 0;
        for (QEValue value : this.namelist.getValues()) {
            // The commands are rebuilt from the namelist, so the comments and line order of the
            // file read are not kept.
            HMCCommand command = new HMCCommand(value.getName(), value.getText());
            commands.add(command);
            // length ends as the longest key; the keys "a" and "nstep" give 5 for the padding.
            length = Math.max(length, command.getKey().length());
        }

        // Uses HMCCommand's natural order.
        Collections.sort(commands);

        StringBuilder builder = new StringBuilder();
        for (HMCCommand command : commands) {
            builder.append(command.toString(length)).append(System.lineSeparator());
        }

        return builder.toString();
    }

    public void save() throws IOException {
        // A null file makes save do nothing; unlike in load, an IOException reaches the caller.
        if (this.file != null) {
            Files.writeString(this.file.toPath(), this.toText());
        }
    }
}
