/*
 * Replaces the delegate's ticket with a fresh random session name at authentication. init prepares
 * a SecureRandom from the configured algorithm and provider, plus the ticket helper and the ticket
 * info generator. generateSessionName draws random bytes and hex-encodes them as the session id.
 * It combines the id with the user id through the info generator, wraps the result into a string,
 * and repeats until no session has that name.
 */
package mellano.uamsimpl.server.authentication.session.extended;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPropertiesReader;
import mellano.uams.UamsSystem;
import mellano.uams.auth.UamsAuthentication;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uamsimpl.server.authentication.session.base.AuthenticationService;
import mellano.uamsimpl.shared.utils.Base16;

import java.security.SecureRandom;
import java.util.Properties;

public class TicketSwitchingAuthService extends AuthenticationService {
	
	public static final String PN_RANDOM_PROVIDER_NAME = "authentication.session.random.provider";
	
	protected static String DEFAULT_RANDOM_PROVIDER = null;
	
	public static final String PN_RANDOM_ALGORITHM_PN = "authentication.session.random.algorithm";
	
	protected static String DEFAULT_RANDOM_ALGORITHM = "SHA1PRNG";
	
	public static final String PN_SEED_LENGTH = "authentication.session.random.seedlength";
	
	protected static int DEFAULT_SEED_LENGTH = 4;
	
	public static final String PN_RANDOM_LENGTH = "authentication.session.random.length";
	
	protected static int DEFAULT_RANDOM_LENGTH = 16;
	
	protected SecureRandom randomGen = null;
	protected int randomLength;
	protected UamsTicketHelper tHelper = null;
	protected SessionTicketInfoGenerator infoGen = null;

	/**
	 * Constructor
	 */
	public TicketSwitchingAuthService() throws UamsException {
		// The base constructor has already run, so the delegate service and sessionService exist
		// before init.
		init();
	}
	
	protected void init() throws UamsException {
		try {
			// Loading the class runs its static initialization; if that fails, construction stops
			// with UamsOperationException.
			Class.forName("mellano.uamsimpl.crypto.CryptoSystem");	// init crypto system
		}
		catch (Exception ex) {
			String msg = UamsException.getNestedMessage("Initialization failure: ", ex);
			System.out.println(msg);
			throw new UamsOperationException(msg);
		}
		// Number of random bytes per session name; the default of 16 bytes hex-encodes to 32
		// characters.
		randomLength = UamsSystem.getPropertyInt(PN_RANDOM_LENGTH, DEFAULT_RANDOM_LENGTH);
		String provider = UamsSystem.getProperty(PN_RANDOM_PROVIDER_NAME, DEFAULT_RANDOM_PROVIDER);
		String algorithm = UamsSystem.getProperty(PN_RANDOM_ALGORITHM_PN, DEFAULT_RANDOM_ALGORITHM);
		try {
			// A null provider, the default, lets the platform choose a provider for the algorithm;
			// an unknown algorithm or provider stops construction.
			randomGen = provider == null ? SecureRandom.getInstance(algorithm) :
				SecureRandom.getInstance(algorithm, provider);					 
		}
		catch (Exception e) {
			String msg = UamsException.getNestedMessage("ReplacedTicketsSessionAuth: failed to get " + 
				algorithm + '/' + provider + " randomizing.", e);
			System.out.println(msg);
			throw new UamsOperationException(msg);
		}
		
		// set the seed
		int seedLength = UamsSystem.getPropertyInt(PN_SEED_LENGTH, DEFAULT_SEED_LENGTH);
		// Draws seedLength bytes (default 4) from the seed source. On SecureRandom, setSeed adds
		// to the existing seed rather than replacing it.
		// Draw once first so the generator seeds itself before the extra seed is supplied.
		randomGen.nextBytes(new byte[1]);
		randomGen.setSeed(randomGen.generateSeed(seedLength));

		// Its wrap turns the info generator's bytes into the session name.
		tHelper = UamsAuthentication.getTicketHelper(m_secret);
		
		// With NamedTicketInfoGenerator the wrapped info is "uid$hex"; with the default generator
		// it is the hex id alone.
		infoGen = SessionTicketInfoGenerator.getGenerator();
	}

	protected String generateSessionName(String uname, UamsPropertiesReader requesterProps, UamsAuthenticationContext ctx) {
		byte[] random = new byte[randomLength];
		String generatedName = null;
		SessionTicketInfo sessionInfo = null;		
		Properties props = new Properties();
		// requesterProps must hold a String under "uid"; the base class's reader puts the user
		// name there.
		props.setProperty("uid", 
		        (String)requesterProps.getProperty("uid"));
		String generatedSeed;
		// Each round draws new bytes; if getSession finds a session the loop tries again, and the
		// first name whose lookup throws is returned, so any lookup exception counts as "name
		// free".
		while (true) {
			randomGen.nextBytes(random);
			generatedSeed = Base16.encode(random);
			props.setProperty("sid", generatedSeed);
			try {
				sessionInfo = infoGen.getInstance(props);
				// wrap gets a null secret; a failure here is thrown as Error, which the base
				// class's catch of Exception in authenticate does not intercept.
				generatedName = tHelper.wrap(null, sessionInfo.toByteArray());
			}
			catch (Exception ex) { 
				String msg = UamsException.getNestedMessage("generateSessionName: wrap() failed: ", ex);
				System.out.println(msg);
				throw new Error(msg);
			}

			try {
				sessionService.getSession(null, generatedName);
				// already exists - next round
			}
			catch (Exception e) {
				// OK: We got what we wanted
				return generatedName;
			}
		}
	}
}
