package mellano.uamsimpl.shared.utils.io;

/**
 * Provides static methods that access the terminal without echoing. The class loads the native library
 * terminalio which does the actual work. If the native code has not been loaded, isNoEchoAvailable() returns false and
 * the return values of any auxiliary functions should be ignored.
 */

public final class TerminalIO {
    private static boolean loadAttempted, isPresent;

    /**
     * Loads the native library terminalio on the first call, if possible.
     *
     * @return true if the library is loaded, false otherwise.
     *
     */
    public static synchronized boolean isNoEchoAvailable() {
        // The flag is set before the load attempt, so a failed load is never retried and later
        // calls only return the cached result.
        if (!loadAttempted) {
            loadAttempted = true;

            // Any Error from loading, such as UnsatisfiedLinkError, is swallowed and leaves
            // isPresent false.
            try {
                System.loadLibrary("terminalio");
                isPresent = true;
            }
            catch (Error e) {
            }
        }

        return isPresent;
    }

    /**
     * Read input from the terminal without displaying the input on the screen.
     *
     * @return a string read from the terminal
     */

    public static synchronized native String readTerminalNoEcho();

}
