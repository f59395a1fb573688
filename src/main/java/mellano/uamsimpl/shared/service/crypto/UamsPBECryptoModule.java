package mellano.uamsimpl.shared.service.crypto;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uamsimpl.shared.utils.NonRFCBase64;

/**
 * <code>UamsPBECryptoModule</code> class implements 
 * <code>UamsExtendedEncryptionService</code> service, using 
 * password based encryption.
 *
 * @see UamsExtendedEncryptionService
 */
public class UamsPBECryptoModule extends UamsAbstractModule {
    
    /**
     * Creates instance of <code>UamsPBECryptoImpl</code> to be
     * exported by this module.
     *
     * @return service instance provided by this module
     */
    protected UamsService createService() throws UamsOperationException {
        // A new instance on every call; the implementation keeps no state between calls.
        return new UamsPBECryptoImpl();
    }
    
    /**
     * Implementation of <code>UamsExtendedEncryptionService</code>
     * based on password based encryption.
     *
     * @see UamsExtendedEncryptionService
     */
    protected class UamsPBECryptoImpl implements UamsExtendedEncryptionService {
        
        /**
         * Encrypt specified array of bytes (message) using specified
         * <code>UamsPBECryptoSpec</code>, and return encrypted (message) in
         * ASCII string encoding (Base64).
         *
         * @param session <code>UamsSession</code> object.
         * @param resourceName crypto service resource name.
         * @param message original clear message.
         * @param spec password based encryption spec; must be a
         *              <code>UamsPBECryptoSpec</code>.
         * @return encrypted passed (message in Base64 ASCII string encoding.
         */
        public String encryptMsg(Object session, String resourceName,
                                 byte[] message,
                                 UamsCryptoSpec spec) throws UamsSecurityException,
                                                             UamsOperationException {

            // A null spec also fails instanceof, so it is rejected with 1600024 as well. A null
            // session shows as the text null in the error arguments.
            if(!(spec instanceof UamsPBECryptoSpec)) {
                throw new UamsOperationException(1600024,
                                                 new String[] {session + "" , resourceName});
            }

            UamsPBECryptoSpec pbeSpec = (UamsPBECryptoSpec) spec;

            // Session and resourceName are used only in error arguments; the password, salt and
            // count from the spec alone determine the result.
            byte[] encrypted = UamsPBEncryptionHelper.encryptMessage(message, pbeSpec.getPassword(), pbeSpec.getSalt(), pbeSpec.getCount());

            // decryptMsg decodes with the same NonRFCBase64 class, so the two methods are paired.
            return NonRFCBase64.encode(encrypted);
        }

        /**
         * Decrypt specified by ASCII string in Base 64 encoding message
         * using specified <code>UamsPBECryptoSpec</code>, and return decrypted
         * message as array of bytes.
         *
         * @param session <code>UamsSession</code> object.
         * @param resourceName crypto service resource name.
         * @param message encrypted and Base64 encoded clear message.
         * @param spec password based encryption spec; must be a
         *              <code>UamsPBECryptoSpec</code>.
         * @return clear decrypted massage as array of bytes
         */
        public byte[] decryptMsg(Object session, String resourceName,
                                 String message, UamsCryptoSpec spec) throws UamsSecurityException,
                                                                             UamsOperationException {

            UamsPBECryptoSpec pbeSpec = null;

            if(spec instanceof UamsPBECryptoSpec) {
                pbeSpec = (UamsPBECryptoSpec) spec;
            } else {
                throw new UamsOperationException(1600024,
                new String[] {session + "" , resourceName});
            }
            // This empty array is either replaced by the decoded bytes or abandoned by the throw
            // below; it is never decrypted as is.
            byte[] encrypted = new byte[0];
            try {
                encrypted = NonRFCBase64.decode(message);
            } catch(UamsIllegalArgumentException e) {

                // Malformed encoding becomes error 1600005, with the original exception kept as
                // the cause.
                throw new UamsOperationException(1600005,
                                                 new String[] {session + "", resourceName},
                                                 e);
            }
            
            byte[] decrypted = UamsPBEncryptionHelper.decryptMessage(encrypted, pbeSpec.getPassword(), pbeSpec.getSalt(), pbeSpec.getCount());

            return decrypted;
        }

        /**
         * Reports specified messages as encrypted; no check is performed.
         *
         * @param session <code>UamsSession</code> object.
         * @param resourceName crypto service resource name.
         * @param message message to check.
         * @return <code>true</code> always.
         */
        public boolean isEncrypted(Object session, String resourceName,
                                   String message, UamsCryptoSpec spec) throws UamsSecurityException,
                                                                               UamsOperationException {

            // The message and spec are ignored, so any string, including clear text or null, is
            // reported as encrypted.
            return true;
        }
    }
}
