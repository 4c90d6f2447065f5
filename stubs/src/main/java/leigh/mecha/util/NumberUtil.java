// A small stand-in for the maker's library.
package leigh.mecha.util;

import java.util.Locale;

public class NumberUtil {
    /**
     * Formats a byte count with binary units, such as 512 B or 1.5 GiB.
     */
    public static String humanByteSize(long bytes) {
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < 6) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " B" : String.format(Locale.ROOT, "%.1f %ciB", value, " KMGTPE".charAt(unit));
    }
}
