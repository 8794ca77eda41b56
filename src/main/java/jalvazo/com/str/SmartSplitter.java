/*
 * Splits text into non-empty tokens at any of a set of delimiter characters.
 */
package jalvazo.com.str;

import java.util.ArrayList;
import java.util.List;

public final class SmartSplitter {

    private SmartSplitter() {
    }

    /**
     * Splits at any of the delimiters, dropping empty tokens; null for a null text.
     */
    public static String[] split(String text, char... delims) {
        if (text == null) {
            return null;
        }

        List<String> tokens = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        for (char c : text.toCharArray()) {
            boolean isDelim = false;
            // A null delimiter array counts as none, so the whole text becomes one token.
            for (char delim : delims == null ? new char[0] : delims) {
                isDelim = isDelim || c == delim;
            }

            // A delimiter only ends a token that has characters, so runs of delimiters and leading
            // or trailing ones give no empty tokens: split("a,,b;", ',', ';') gives a and b.
            if (!isDelim) {
                token.append(c);
            } else if (token.length() > 0) {
                tokens.add(token.toString());
                token.setLength(0);
            }
        }

        if (token.length() > 0) {
            tokens.add(token.toString());
        }

        return tokens.toArray(new String[0]);
    }
}
