package jalvazo.input.lammps;

import jalvazo.com.str.SmartSplitter;

/**
 * One command line of a LAMMPS input: its name (the first word) and the text after it.
 */
public class LMCommand {

    private final String name;

    private final String value;

    public LMCommand(String line) {
        String text = line == null ? "" : line.trim();
        int index = text.indexOf(' ') < 0 ? text.indexOf('\t') : text.indexOf(' ');
        this.name = index < 0 ? text : text.substring(0, index);
        this.value = index < 0 ? "" : text.substring(index + 1).trim();
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public String[] getValues() {
        return SmartSplitter.split(this.value, ' ', '\t');
    }

    @Override
    public String toString() {
        return this.value.isEmpty() ? this.name : this.name + " " + this.value;
    }
}
