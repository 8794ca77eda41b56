package jalvazo.input.qe.namelist;

/**
 * One "name = value" of a namelist; the text is kept as written (quotes included).
 */
public class QEValue {

    private final String name;

    private final String text;

    public QEValue(String name, String text) {
        this.name = name;
        this.text = text == null ? "" : text.trim();
    }

    public String getName() {
        return this.name;
    }

    public String getText() {
        return this.text;
    }

    /** The text without its quotes. */
    public String getStringValue() {
        String value = this.text;
        if (value.length() > 1 && (value.startsWith("'") || value.startsWith("\""))
                && value.charAt(value.length() - 1) == value.charAt(0)) {
            value = value.substring(1, value.length() - 1);
        }

        return value.trim();
    }

    /** The integer of the text; a real number is cut, a logical gives 1 or 0, anything else 0. */
    public int getIntegerValue() {
        String value = this.getStringValue().toLowerCase();
        if (value.equals(".true.") || value.equals("true") || value.equals("t")) {
            return 1;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // try a real number next
        }

        try {
            return (int) Double.parseDouble(value.replace('d', 'e'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
