/*
 * Holds one key/value setting read from an input line, with keys from a fixed list given a
 * canonical spelling and a sort rank. A line is split on spaces, commas, tabs or '='. The first
 * token becomes the key and the second the value, with "?" used when there is no second token. A
 * key that matches a listed key, ignoring case, takes the list's spelling and its index as rank.
 * Any other key keeps its trimmed text and ranks after every listed key. Sorting goes by rank,
 * then key, then value, while equality and hashing use only the key.
 */
package jalvazo.input.slhmc;

import jalvazo.com.str.SmartSplitter;

public final class HMCCommand implements Comparable<HMCCommand> {

    /**
     * The order of this list is the sort order of commands, because the index of a matching key
     * becomes its rank.
     */
    private static final String[] KEY_LIST = {
        "restart",
        "initialTrain",
        "refreshTrain",
        "acceptedOnly",
        "nnpDumpAll",
        "nnpCoulPPPM",
        "nnpSteps",
        "nnpStepsAuto",
        "nnpStepsMax",
        "nnpStepUp",
        "nnpStepDown",
        "dftSteps",
        "trainSteps",
        "timeStep",
        "temperature",
        "aprioriNPH",
        "nphMethod",
        "nphBoxType",
        "nphPressure",
        "nphPresDamp"
    };

    /**
     * Index into KEY_LIST for a listed key, or KEY_LIST.length (20) for any other key, so unlisted
     * keys sort after every listed one.
     */
    private int rank;

    private String key;

    private String value;

    public HMCCommand(String key, String value) {
        this.initialize(key, value);
    }

    public HMCCommand(String line) {
        if (line == null) {
            throw new IllegalArgumentException("line is null.");
        }

        String[] subLine = this.splitLine(line);
        if (subLine == null || subLine.length < 1) {
            throw new IllegalArgumentException("incorrect line: " + line);
        }

        String key = subLine[0];
        String value = null;
        if (subLine.length > 1) {
            value = subLine[1];
        } else {
            // A key with no value token gets the placeholder "?", so initialize does not reject it
            // as having an empty value.
            value = "?";
        }

        this.initialize(key, value);
    }

    private String[] splitLine(String line) {
        if (line == null) {
            return null;
        }

        return SmartSplitter.split(line.trim(), ' ', ',', '\t', '=');
    }

    private void initialize(String key, String value) {
        key = key == null ? null : key.trim();
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("key is empty.");
        }

        value = value == null ? null : value.trim();
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("value is empty.");
        }

        // Default rank before the search. For example, "TEMPERATURE" matches index 14 and is
        // stored as "temperature", while "foo" keeps rank 20 and its own spelling.
        this.rank = KEY_LIST.length;
        this.key = key;
        this.value = value;

        for (int i = 0; i < KEY_LIST.length; i++) {
            if (this.key.equalsIgnoreCase(KEY_LIST[i])) {
                this.rank = i;
                this.key = KEY_LIST[i];
                break;
            }
        }
    }

    protected int getRank() {
        return this.rank;
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.toString(0);
    }

    /**
     * Pads the key with spaces to at least length characters so that values line up. For example,
     * toString(8) for key "restart" and value "1" gives "restart  1". A length of 0 or less adds
     * no padding.
     */
    public String toString(int length) {
        String key = this.key;
        while (key.length() < length) {
            key = key + " ";
        }

        return key + " " + value;
    }

    @Override
    public int hashCode() {
        // Hashes the key alone to agree with equals, so a hash set keeps only one command per key
        // whatever the values.
        return this.key.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof HMCCommand)) {
            return false;
        }

        HMCCommand other = (HMCCommand) obj;
        return this.key.equals(other.key);
    }

    @Override
    public int compareTo(HMCCommand other) {
        // A null argument sorts after this command.
        if (other == null) {
            return -1;
        }

        if (this.rank < other.rank) {
            return -1;
        } else if (this.rank > other.rank) {
            return 1;
        }

        // An equal rank means both keys are the same listed key or both are unlisted. Unlisted
        // keys then order by case-sensitive text, and equal keys order by value.
        int keyCompared = this.key.compareTo(other.key);
        if (keyCompared != 0) {
            return keyCompared;
        }

        return this.value.compareTo(other.value);
    }
}
