/*
 * Holds the fixed UAMS version data, giving it as a packed number, as a tagged display string, and
 * as a console printout from main.
 */
package mellano.uams;

public class UamsVersion {
    private static final String UAMS_VERSION = "8.2";
    private static final String UAMS_VERSION_MESSAGE = "8.2.0.pb00_hf25";
    private static final String BUILD_TIME = "15:19, July 27 2021";
    private static final String MELLANO_VERSION = "8.2.0.pb00_hf25";
    public static final boolean DEBUG_MODE = false;

    /**
     * Packs major into the high 16 bits and minor into the low bits: "8.2" gives 8 << 16 | 2 =
     * 524290. Text after the first dot must be a plain integer, or parseInt throws.
     */
    public final static long getVersion() {
        int indexOf = UAMS_VERSION.indexOf('.');
        if (indexOf == -1)
            return Integer.parseInt(UAMS_VERSION);

        return Integer.parseInt(UAMS_VERSION.substring(0, indexOf)) << 16
                | Integer.parseInt(UAMS_VERSION.substring(indexOf + 1));
    }

    public final static String getVersionString() {
        return "<< UAMS >> " + UAMS_VERSION_MESSAGE;
    }

    public static void main(String[] args) {
        System.out.println("UAMS " + UAMS_VERSION_MESSAGE);
        System.out.println("Corvane Version : " + MELLANO_VERSION);
        System.out.println("Build at :: " + BUILD_TIME);
    }
}
