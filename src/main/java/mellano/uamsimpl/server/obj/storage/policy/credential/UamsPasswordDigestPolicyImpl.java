/*
 * Turns a user's plain password credential into a digest credential before the user is stored.
 * init must run first: it looks up the encryption service registered under the digest service
 * name, then picks the digest resource name from the module properties, else the system
 * properties, else the built-in default. verify reads the user's credential and returns any
 * non-password credential unchanged. A password is encrypted with that resource, after a fixed
 * prefix and the user's salt are put in front when a salt is set, and the result replaces the
 * credential, keeping the resource name and the original expiration.
 */
package mellano.uamsimpl.server.obj.storage.policy.credential;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;
import mellano.uams.crypto.UamsEncryptionService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.obj.storage.policy.InitializableObjectPolicy;
import mellano.uamsimpl.shared.credentials.UamsDigestCredential;

/**
 * Policy for  password credential should prior to save credentials
 * encrypt it with password encryption service.
 */
public class UamsPasswordDigestPolicyImpl implements InitializableObjectPolicy {
    /**
     * Digest service name
     */
    public static final String UAMS_DIGEST_SERVICE = "digest.service";
    /**
     * Property name for digest algorithm resource.
     */
    public static final String PN_DIGEST_RESOURCE =
        "password.digest.resource";

    /**
     * Default digest resource name used if value is not specified in
     * application property.
     */
    public static final String DEFAULT_DIGEST_RESOURCE = "MD5";
    
    /**
     * Encrypting service for password policy.
     */
    protected UamsEncryptionService ues = null;
    
    /**
     * Crypto resource for digest algorithm.
     */
    protected String cryptoResourceName = null;
    
    /*
     * Looks up the digest service and resolves the digest resource name.
     */
    @Override
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
        throws UamsOperationException {
        
        ues = (UamsEncryptionService)
            ctx.lookup(UAMS_DIGEST_SERVICE);
        
        // Without the service no digest could be computed later, so a failed lookup stops init
        // instead of failing in verify.
        if (ues == null)
            throw new UamsConfigurationException(
                "Service " + UAMS_DIGEST_SERVICE + " was not found.");
        
        // The current time as a string acts as a default that no real setting should match, so
        // getting it back means the module properties hold no digest resource.
        String fakeDefault = String.valueOf(System.currentTimeMillis());
        
        String configuredValue = props.getString(
            PN_DIGEST_RESOURCE, fakeDefault);
        
        // Only then are system-wide properties consulted, and they fall back to the built-in
        // algorithm name; a value in the module properties wins over both.
        if (fakeDefault.equals(configuredValue)) {
            configuredValue = UamsSystem.getProperty(
                PN_DIGEST_RESOURCE, DEFAULT_DIGEST_RESOURCE);
        }
        
        cryptoResourceName = configuredValue;
    }

    @Override
    public int getPolicyEvents() {
        return 6;
    }

    /*
     * Replaces a password credential with its digest credential.
     */
    @Override
    public UamsObject verify(
        Object session,
        UamsObject newObject,
        UamsObject oldObject,
        int event)
        throws UamsVerificationException, UamsOperationException {
        
        // Any object that is not a user throws ClassCastException here, before any credential
        // check.
        UamsUser user = (UamsUser) newObject;
        Object temp = user.getCredentials();
        if (temp == null) {
            throw new UamsVerificationException("Credential is null");
        }
        
        if(!(temp instanceof UamsPasswordCredential))
           return newObject;  
        
        
        UamsPasswordCredential pwdCred = (UamsPasswordCredential) 
            temp; 
        
        try {
            // getBytes uses the platform default charset, so the bytes that are digested depend on
            // the JVM's default encoding.
            String digest = ues.encryptMsg(session, cryptoResourceName,
                    generatePasswordToEncrypt(user, pwdCred).getBytes());
            
            // The user object is changed in place and returned, so the plain password credential
            // is no longer on it.
            user.setCredentials(new UamsDigestCredential(digest, 
                    cryptoResourceName, pwdCred.getExpiration()));
            
        } catch (Exception e) {
            // Failures from the service and from reading the salt property end up here, wrapped in
            // one operation exception type together with the cause.
            throw new UamsOperationException("Problem during password setting",
                e);
        }
            
        return user;
    }

    private String generatePasswordToEncrypt(UamsUser user, 
            UamsPasswordCredential pwdCred) {
        
        String saltRetrieved = (String) user.getProperty(
            "password_salt"
            );
        
        String password = null;
        // A missing or empty salt means only the raw password is digested; otherwise the prefix,
        // the salt and the password are joined in that order, so changing the order or the prefix
        // changes every digest this produces.
        if(saltRetrieved == null || 
                saltRetrieved.length() == 0) {
            password = pwdCred.getPassword();
        } else {
            //adding pepper and salt
            password = "PASSWORD_PEPPER_PLACEHOLDER" + saltRetrieved
                + pwdCred.getPassword();
        }
        return password;
    }

  
}
