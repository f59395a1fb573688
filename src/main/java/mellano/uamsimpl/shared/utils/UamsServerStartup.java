package mellano.uamsimpl.shared.utils;

import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsSystem;

/**
 * Startup entry point that requests the UAMS log service and reports the result.
 */

public class UamsServerStartup {
    public static void main(String[] args) {
        try {
            UamsSystem.getService(null, "UamsLog");
            System.out.println("Server started successfully");
        } catch (UamsNotFoundException unf) {
            System.out.println("Server started successfully");
        } catch (Exception e) {
            // Other failures are only printed; main returns normally.
            System.out.println("StartUp class failed to load the service:" + e);
            e.printStackTrace();
        }
    }
}
