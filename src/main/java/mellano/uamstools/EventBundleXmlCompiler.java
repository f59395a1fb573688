/*
 * Launcher that forwards its command-line arguments unchanged to the log compiler's
 * EventBundleXmlCompiler.main.
 */
package mellano.uamstools;

/**
 * <code>EventBundleXmlCompiler</code>.
 *
 *
 */
public class EventBundleXmlCompiler {

    public EventBundleXmlCompiler() {
    }

    public static void main(String[] args) {
      mellano.uamsimpl.tools.log.compiler.EventBundleXmlCompiler.main(args);
    }
}
