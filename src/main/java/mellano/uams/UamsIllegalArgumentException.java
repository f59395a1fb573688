package mellano.uams;

import java.io.Serializable;

/**
 * Unexceptional UAMS exception.
 * 
 * UamsIllegalArgumentException denotes an exception thrown by UAMS API or SPI calls, when 
 * an illegal (or inappropriate) argument is passed.
 *
 * This exception is thrown when an illegal (
 * or inappropriate) argument is passed to UamsManager, UamsGroupManager or UamsSession methods.
 * Catching and further handling of this exception should be performed by I&BB.
 * An indication of a UAMS implementation (programming) error
 *
 */
public class UamsIllegalArgumentException extends UamsException implements Serializable {

        /**
         * Creates new UamsIllegalArgumentException.
         */
        public UamsIllegalArgumentException() {
        }

        /**
         * Creates new UamsIllegalArgumentException.
         * @param  msg the message describing the exception.
         */
        public UamsIllegalArgumentException(String msg) {
                super(msg);
        }

      /**
       * Creates a new UamsIllegalArgumentException with the given detail message and cause.
       *
       * @param message the detail message
       * @param cause   the cause of the exception
       */
      public UamsIllegalArgumentException(String message, Throwable cause) {
        super(message, cause);
      }

      /**
       * Creates a new UamsIllegalArgumentException with the error code
       *
       * @param errorCode the error code of the exception
       */
      public UamsIllegalArgumentException(int errorCode) {
        super(errorCode);
      }

      /**
       * Creates a new UamsIllegalArgumentException with the error code
       *
       * @param errorCode the error code of the exception
       * @param cause     the cause of the exception
       */
      public UamsIllegalArgumentException(int errorCode, Throwable cause) {
        super(errorCode, cause);
      }

      /**
       * Creates a new UamsIllegalArgumentException with the error code
       *
       * @param errorCode the error code of the exception
       */
      public UamsIllegalArgumentException(int errorCode, String[] message_params) {
        super(errorCode, message_params);
      }

      /**
       * Creates a new UamsIllegalArgumentException with the error code
       *
       * @param errorCode the error code of the exception
       * @param cause     the cause of the exception
       */
      public UamsIllegalArgumentException(int errorCode, String[] message_params, Throwable cause) {
        super(errorCode, message_params, cause);
      }

}
