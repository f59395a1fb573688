package mellano.uamsimpl.shared.service.text;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;

/**
 * Module that marks strings with 2 different marks, as configured.
 */
public class StringMarkerModule extends UamsAbstractModule {

    // <root>.msg.mark.start=<String used to mark start of a message>
    // <root>.msg.mark.end=<String used to mark end of a message>

    public static final String PN_MESSAGE_START = "msg.mark.start";
    public static final String DEFAULT_MESSAGE_START = "<MRK>";
    public static final String PN_MESSAGE_END = "msg.mark.end";
    public static final String DEFAULT_MESSAGE_END = "</MRK>";

    /**
     * Read once in init. The service reads these fields on every call, so it always uses the
     * configured marks.
     */
    protected String messageStart;
    protected String messageEnd;

    public String getName() {
        return "sys.crypto.marker";
    }

    /**
     * super.init runs first. An absent property falls back to the default mark.
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        super.init(ctx, props);
        this.messageStart = props.getString(PN_MESSAGE_START, DEFAULT_MESSAGE_START);
        this.messageEnd = props.getString(PN_MESSAGE_END, DEFAULT_MESSAGE_END);
    }

    protected UamsService createService() throws UamsOperationException {
        return new StringMarkerImpl();
    }

    /**
     * Implementation of a string marker service.
     */
    protected class StringMarkerImpl implements StringMarkerService {

        /** Mark placed at the start of a marked string. */
        public String getStartMark() {
            return messageStart;
        }

        /** Mark placed at the end of a marked string. */
        public String getEndMark() {
            return messageEnd;
        }

        /**
         * Check, if a given string was marked.
         * 
         * @param text
         *            text to be checked
         * @return true - if a string starts with start mark and ends with end
         *         mark, false - otherwise
         */
        public boolean isMarked(String text) throws UamsOperationException {

            if (text == null) {
                // All three methods reject null with the same error code instead of treating it as
                // empty text.
                UamsOperationException oe = new UamsOperationException(1700002,
                        new String[] { "text" });
                throw oe;
            }
            return text.startsWith(messageStart) && text.endsWith(messageEnd);
        }

        /** Mark a String - add marks to the beginning and to the end. */
        public String mark(String text) throws UamsOperationException {

            if (text == null) {
                UamsOperationException oe = new UamsOperationException(1700002,
                        new String[] { "text" });
                throw oe;
            }
            // Marking is not idempotent: marking "<MRK>abc</MRK>" again nests a second pair of
            // marks.
            return messageStart.concat(text).concat(messageEnd);
        }

        /** Unmark a string - remove the start and end marks. */
        public String unmark(String text) throws UamsOperationException {

            if (text == null) {
                UamsOperationException oe = new UamsOperationException(1700002,
                        new String[] { "text" });
                throw oe;
            }
            // Text that is not marked comes back unchanged.
            if (!isMarked(text)) {
                return text;
            }
            // With the default marks, "<MRK>abc</MRK>" has length 14, and substring(5, 8) yields
            // "abc". Only one pair of marks is stripped.
            String unmarked = text.substring(messageStart.length(), text.length() - messageEnd.length());
            return unmarked;
        }

    }

}
