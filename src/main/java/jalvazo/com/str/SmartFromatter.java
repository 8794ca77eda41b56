package jalvazo.com.str;

import java.math.BigDecimal;

public final class SmartFromatter {

    private SmartFromatter() {
    }

    /**
     * Short text of a double: plain digits without trailing zeros (e.g. 1.5, 2, 0.001).
     */
    public static String formatDouble(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }

        String text = new BigDecimal(Double.toString(value)).stripTrailingZeros().toPlainString();
        return "-0".equals(text) ? "0" : text;
    }
}
