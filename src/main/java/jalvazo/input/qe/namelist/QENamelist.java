/*
 * Keeps named values in insertion order under their trimmed, lower-cased names, so "Ecut" and
 * "ecut " reach one entry, while each QEValue keeps the name as given for output. setValue either
 * parses a "name = value" line or takes the name and text directly. setValue and removeValue run
 * the single onChanged callback outside the lock. toString writes the block in Fortran namelist
 * form, quoting bare texts.
 */
package jalvazo.input.qe.namelist;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered set of values by name (names compared ignoring case).
 */
public class QENamelist {

    private final String name;

    private final Map<String, QEValue> values = new LinkedHashMap<>();

    private Runnable onChanged;

    public QENamelist(String name) {
        this.name = name;
        this.onChanged = null;
    }

    public String getName() {
        return this.name;
    }

    /** Runs after each setValue or removeValue that changes something. */
    public void setOnChanged(Runnable onChanged) {
        this.onChanged = onChanged;
    }

    public synchronized QEValue getValue(String name) {
        return name == null ? null : this.values.get(name.trim().toLowerCase());
    }

    public synchronized List<QEValue> getValues() {
        return new ArrayList<>(this.values.values());
    }

    /** Sets a value from "name = value" (a trailing comma is dropped); a line without '=' is ignored. */
    public void setValue(String line) {
        int index = line == null ? -1 : line.indexOf('=');
        // A result below 1 also rejects a line that starts with '=', which would give an empty
        // name; "ecutwfc = 30.0," gives the name "ecutwfc " and the text "30.0".
        if (index < 1) {
            return;
        }

        String text = line.substring(index + 1).trim();
        if (text.endsWith(",")) {
            text = text.substring(0, text.length() - 1);
        }

        this.setValue(line.substring(0, index), text);
    }

    public void setValue(String name, String text) {
        name = name == null ? null : name.trim();
        if (name == null || name.isEmpty()) {
            return;
        }

        synchronized (this) {
            // The key is lower-cased but QEValue keeps the spelling given, so a later "ECUTWFC"
            // replaces "ecutwfc" at its old place in the order and is printed in capitals.
            this.values.put(name.toLowerCase(), new QEValue(name, text));
        }

        // Runs for every accepted put, even when the text is the same as before.
        this.fireChanged();
    }

    public void removeValue(String name) {
        QEValue removed;
        synchronized (this) {
            removed = name == null ? null : this.values.remove(name.trim().toLowerCase());
        }

        if (removed != null) {
            this.fireChanged();
        }
    }

    private void fireChanged() {
        if (this.onChanged != null) {
            this.onChanged.run();
        }
    }

    /** The namelist as pw.x reads it. */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("&").append(this.name).append(System.lineSeparator());
        // getValues hands back a copy made under the lock, so the lock is not held while the text
        // is built.
        for (QEValue value : this.getValues()) {
            builder.append("  ").append(value.getName()).append(" = ").append(toFortran(value.getText())).append(',')
                    .append(System.lineSeparator());
        }

        return builder.append('/').append(System.lineSeparator()).toString();
    }

    /** Numbers, logicals and quoted texts stay; other texts get quotes. */
    private static String toFortran(String text) {
        // "30", "-1.5d-3", "1." and ".TRUE." are kept as they are; "bfgs" becomes 'bfgs'.
        if (text.matches("[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eEdD][-+]?[0-9]+)?") || text.matches("(?i)\\.(true|false)\\.")
                || text.startsWith("'") || text.startsWith("\"")) {
            return text;
        }

        return "'" + text + "'";
    }
}
