package mellano.uams;

/**
 * The <b>UamsInitializationException</b> exception extends UamsOperationException exception class.
 *
 * This exception is thrown by the Uams components during the
 * different stages of initialization process in case of failure thrown by different components
 * (IO, Security, DB, ... )
 *
 */
public class UamsInitializationException extends UamsOperationException {

 private static final long serialVersionUID = 6536661467740713504L;


         /**
         * Creates a new UamsInitializationException .
         *
         * @param msg          a String which describes the exceptional condition.

         */
        public UamsInitializationException(String msg) {
                super(INITIATION_ERROR, msg);
        }

        /**
         * Creates a new UamsInitializationException .
         * @param errorCode the error code of the exception
         */
        public UamsInitializationException(int errorCode) {
                super(errorCode);
        }

        /**
         * Creates new UamsInitializationException.
         * @param errorCode    exception error code;
         * @param msgParams    array of message parameters
         *
         */
        public UamsInitializationException(int errorCode, String[] msgParams) {
                super(errorCode, msgParams);
        }

}
