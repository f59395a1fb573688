package mellano.uamsimpl.tools.protection;

import mellano.uamsimpl.tools.protection.coder.Encoder;

/**
 * Entry point of the data protection tools: gives the system's encoder.
 */
public final class DataProtectionToolKit {

    private DataProtectionToolKit() {
    }

    public static Encoder encoder() {
        return EncodersManager.getInstance();
    }
}
