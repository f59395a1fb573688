/*
 * Entry point that does no work: main always throws an Exception saying the tool was removed.
 */
package mellano.uamstools;

/**
 * <code>EventBundleEditor</code>.
 *
 *
 */
public class EventBundleEditor {

    public EventBundleEditor() {
    }

    public static void main(String[] args) throws Exception {
       throw new Exception("This Tool was removed form the ASM process, for more info please contact the ASM team.");
    }
}
