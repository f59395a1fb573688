package mellano.uamsimpl.server.cred.ctc;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.cred.UamsClientTokenCredentialService;
import mellano.uams.crypto.UamsEncryptionService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.credentials.CTCFileHelper;
import mellano.uamsimpl.shared.credentials.ClientTokenCredential;
import mellano.uamsimpl.shared.module.UamsEnvironmentLoader;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.io.File;

/**
 * An implementation of a module for client token credential management.
 */
public class UamsClientTokenCredentialModule extends UamsAbstractModule {

	/** A system property for the mac crypto service. */
	public static final String PN_MAC_CRYPTO_SERVICE = "mac.crypto.service";

	/** A system property for the ctc users datatabase location. */
	public static final String PN_CTC_FILE = "ctc.file";

	/**
	 * A system property for the number of days to set as expiration.
	 * If set to 0 the ctc never expires.
	 */
	public static final String PN_CTC_EXPIRATION = "ctc.expiration";
	
	/** Default expiration in days. */
	public static final int DEFAULT_CTC_EXPIRATION = 365;

	
	/**
	 * A system property instructing if attempt to locate the 
	 * users directory in "mellano.security.root" location 
	 * (if relative path).
	 * Default false
	 */
	public static final String PN_USE_SEC_ROOT ="use.sec.root";
	
	/**
	 * Default is false
	 */
	public static final boolean DEFAULT_USE_SEC_ROOT =false;
	
    /** A system property for the crypto resource that shall be used for ctc signing. */
    public static final String PN_CTC_CRYPTO_RES = "ctc.crypto.res";
    
    /** A default crypto resource that shall be used for ctc signing. */
    public static final String DEFAULT_CTC_CRYPTO_RES = "uams.ctc.encryption";
    
	/** A holder of the configured  mac crypto service. */
	private UamsEncryptionService signer = null;
	
	/** File used to store all client token credentials. */
	private File ctcFile = null;

	/** Expiration time in days. */
	private long ctcExpiration = 0;
	
    /** Crypto resource that shall be used for ctc signing. */
    private String ctcCryptoRes = null;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see mellano.uams.module.UamsModule#init(mellano.uams.module.UamsModuleManagmentContext,
	 *      mellano.uams.module.UamsConfigProperties)
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		String name = props.getString(PN_MAC_CRYPTO_SERVICE, null);
		if (name == null) {
			throw new UamsConfigurationException("Service " + PN_MAC_CRYPTO_SERVICE + " was not configured.");
		}
		signer = (UamsEncryptionService)ctx.lookup(name);
		if (signer == null) {
			throw new UamsConfigurationException("Service " + name + " was not found.");
		}


		//Load the system properties service
		UamsEnvironmentLoader env = (UamsEnvironmentLoader)ctx.lookup("system.properties");
		if (env == null) {
			throw new UamsConfigurationException("Service system.properties was not found.");
		}
		
		//apply the CTC pathes 
		String fileName       =props.getString( PN_CTC_FILE, null);
		String secRoot        =env.getProperty("mellano.security.root");
		String secHome        =env.getProperty("mellano.security.home");
		
		boolean useRoot       =props.getBoolean(PN_USE_SEC_ROOT, DEFAULT_USE_SEC_ROOT);
		
		if (useRoot && (secRoot == null || secRoot.trim().length()==0) ){
			useRoot=false;
		}
		ctcFile =CTCFileHelper.getCtcFile(fileName, secHome, secRoot, useRoot);

		//Set expiration in days, 0 means the ctc never expires
		ctcExpiration =props.getLong(PN_CTC_EXPIRATION, (long)DEFAULT_CTC_EXPIRATION);
        
        ctcCryptoRes = props.getString(PN_CTC_CRYPTO_RES, DEFAULT_CTC_CRYPTO_RES);
		

		super.init(ctx, props);
	
	}
    

    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.module.UamsAbstractModule#activate()
     */
    public void activate() throws UamsOperationException {
        super.activate();
        if (ctcCryptoRes.equals(DEFAULT_CTC_CRYPTO_RES))
            DebugLog.log(
                    UamsLog.S_UAMS_WARNING, 
                    UamsLog.F_UAMS_ENCRYPTION_SERVICE,
            "ATTENTION! Client Token Credentials(CTC) signing algoritm is NOT SECURED!!! " +
            "Apply the following property in uams.properties " +
            "CTC_CRYPTO_RESOURCE=uams.ctc.sha2.crypto " +
            "and recreate all CTC users to overcome this security bridge");
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see mellano.uams.module.UamsAbstractModule#createService()
	 */
	protected UamsService createService() throws UamsOperationException {
		// create impl instance
		return new ClientTokenCredentialServiceImpl();
	}

	/**
	 * A service implementation for ctc credentails
	 */
	protected class ClientTokenCredentialServiceImpl implements UamsClientTokenCredentialService {

		/*
		 * (non-Javadoc)
		 * 
		 * @see mellano.uams.cred.UamsClientTokenCredentialService#createClientTokenCredential(java.lang.Object, java.lang.String, long)
		 */
		public ClientTokenCredential createClientTokenCredential(Object session, String user, long effectiveDate) throws UamsSecurityException, UamsVerificationException, UamsOperationException {
			
			long now=System.currentTimeMillis();
			
			//Create ctc
			ClientTokenCredential ctc = new ClientTokenCredential(user, now);
			
			//Set expiration
			if (ctcExpiration != 0){
				ctc.setExpiration(now+ctcExpiration* (24*60*60*1000));
			}
			else{
				ctc.setExpiration(0);
			}
			//Set effective date
			ctc.setEffectiveDate(effectiveDate);

			// sign the data
			String signature = signer.encryptMsg(session, ctcCryptoRes, ctc.getSignedData());
			ctc.signData(ctcCryptoRes, signature.getBytes());
	
			//return
			return ctc;
			
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see mellano.uams.cred.UamsClientTokenCredentialService#removeClientTokenCredential(java.lang.Object, java.lang.String)
		 */
		public void removeClientTokenCredential(Object session, String user) throws UamsSecurityException, UamsVerificationException, UamsOperationException {
			CTCFileHelper.deleteCTC(user, ctcFile);
		}
		

		/*
		 * (non-Javadoc)
		 * 
		 * @see mellano.uams.cred.UamsCredentialService#changeCredentials(java.lang.Object, java.lang.String, mellano.uams.UamsCredential, mellano.uams.UamsCredential)
		 */
		public void changeCredentials(Object session, String userid, UamsCredential oldCred, UamsCredential newCred) throws UamsSecurityException, UamsNotFoundException,
				UamsVerificationException, UamsOperationException {
			if (!(newCred instanceof ClientTokenCredential)) {
				String[] params = { newCred == null ? "null" : newCred.getClass().getName(), ClientTokenCredential.class.getName()};
				throw new UamsOperationException(700001, params);
			}
			
			ClientTokenCredential ctc = (ClientTokenCredential) newCred;
			CTCFileHelper.writeCTC(userid, ctc, ctcFile);
			
		}
	}

}
