package ctb.utils.com.utils;

import java.text.DecimalFormat;

public class HumanReadableDataSize {

    final static String[] prefixes = {
            "", // No prefix.
            "k",// kilo
            "M",// mega
            "G",// giga
            "T",// tera
            "P",// peta
            "E",// exa
            "Z",// zetta
            "Y" // yotta
    };

    /**
     * Returns the human readable file data size.
     *
     * @param size The input size in bytes.
     * @return Returns the size in human readable format.
     */
    public static String getReadableSize(long size) {
        return getReadableSize(size, false);
    }

    public static String getReadableSize(long size, boolean si) {
        // SI units uses 1000, binary uses 1024
        int multiplier = si ? 1000 : 1024;
        // Float keeps the fractional part across the repeated divisions.
        float fsize = size;

        int exponent = 0;

        // Strictly greater, so exactly 1024 stays in bytes. With binary units, 1536 divides once
        // to 1.5 and formats as "1.5 kB".
        while (fsize > multiplier && exponent < prefixes.length) {
            fsize /= multiplier;
            exponent += 1;
        }

        // Formatting follows the default locale, including digit grouping.
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        return String.format("%1$s %2$sB", df.format(fsize), prefixes[exponent]);
    }

}
