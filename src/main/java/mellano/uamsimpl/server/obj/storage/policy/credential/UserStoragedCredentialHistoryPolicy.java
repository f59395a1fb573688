/*
 * Keeps a bounded history of credential digests in each user's properties and rejects a credential
 * change that reuses a digest still in that history. init reads the history size from system
 * properties and creates one digest factory per configured credential class; getDigest picks the
 * factory by the credential's runtime class name, so init must run before any add or set. Adding a
 * user stores a fresh history that already holds the first digest. Setting a user reads the old
 * user's history, resizes it to the current setting, checks and extends it, then writes it into
 * the new user's properties. Removal changes nothing.
 */
package mellano.uamsimpl.server.obj.storage.policy.credential;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.obj.storage.policy.AbstractObjectPolicy;
import mellano.uamsimpl.server.obj.storage.policy.InitializableObjectPolicy;
import mellano.uamsimpl.shared.utils.UamsInitializable;

import java.util.HashMap;
import java.util.StringTokenizer;

public class UserStoragedCredentialHistoryPolicy extends AbstractObjectPolicy
        implements InitializableObjectPolicy {

    /**
     * Name of the system property that holds the history length; init reads it with the default of
     * 6.
     */
    public static String PN_CREDHISTORY_SIZE = "credhistory.size";

    public static String PN_CREDDIGEST_FACTORY = "credhistory.digest.factory";

    public static String PN_CREDHISTORY_KEY = "credHistKey";

    /**
     * Default credential history size value if none is configured in
     * application properties.
     */
    protected int DEFAULT_CREDHISTORY_SIZE = 6;

    /**
     * Effective credential history size value set during init
     * method call.
     */
    protected int credHistorySize = 0;

    /**
     * Keys are class-name strings exactly as written in the configuration and are matched against
     * Class.getName(), so each subclass of a credential type needs its own entry.
     */
    protected HashMap factoriesMap= new HashMap();

    /**
     * Both key methods return the same constant, so every user's history is stored under one
     * property key no matter what the user is called.
     */
    protected CredDigestHistoryHashScheme scheme = new CredDigestHistoryHashScheme() {

        @Override
        protected String entryKey(UamsObject object) {
            return PN_CREDHISTORY_KEY;
        }

        @Override
        protected String entryKey(String name) {
            return PN_CREDHISTORY_KEY;
        }
    };


    /**
     * Default constructor.
     * <br><br>
     * @throws UamsOperationException
     */
    public UserStoragedCredentialHistoryPolicy()
        throws UamsOperationException {

    }
    
    /*
     * Reads the history size and creates the configured credential digest
     * factories, given as "credentialClass:factoryClass" entries.
     */
    @Override
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
        throws UamsOperationException
    {
        // The size is read from system-wide properties, not from props, so every instance of this
        // policy gets the same value.
        credHistorySize = UamsSystem.getPropertyInt(PN_CREDHISTORY_SIZE,
                DEFAULT_CREDHISTORY_SIZE);

        String[] factories =
            props.getStringArray(PN_CREDDIGEST_FACTORY, null);
        // A missing setting fails init; an empty array passes and registers no factory.
        if (factories == null)
            throw new UamsConfigurationException("Property: "
                    + PN_CREDDIGEST_FACTORY
                    + " no credential digest factories configured.");

        for (int i = 0; i < factories.length; i++) {
            // An entry without a colon makes the second nextToken throw NoSuchElementException,
            // which is outside the try below and leaves init unwrapped.
            StringTokenizer st = new StringTokenizer(factories[i], ":");
            String credClass = st.nextToken();
            String digestFactoryClassName = st.nextToken(); 

            CredentialDigestFactory factory = null;
            try{
                // The factory class needs a public no-argument constructor; a failure to load,
                // create, cast or initialise it is printed and rethrown as an operation exception.
                Class digestFactoryClass = Class.forName(digestFactoryClassName);
                factory = (CredentialDigestFactory) digestFactoryClass.newInstance();
                if(factory instanceof UamsInitializable)
                    ((UamsInitializable)factory).init(ctx, props);
            }
            catch (Exception ex) {
                String msg = UamsException.getNestedMessage("failed to get fatcory "+ digestFactoryClassName+" : ", ex);
                System.out.println(msg);
                throw new UamsOperationException(msg);
            }
            // A later entry for the same credential class replaces the earlier factory.
            factoriesMap.put(credClass, factory);
        }
    }


    /*
     * (non-Javadoc)
     * 
     * @see
     * mellano.uamsimpl.server.obj.storage.policy.AbstractObjectPolicy#onAddObject
     * (java.lang.Object, mellano.uams.UamsObject)
     */
    @Override
    protected UamsObject onAddObject(Object session, UamsObject newObject)
            throws UamsVerificationException, UamsOperationException {

        UamsUser user = (UamsUser) newObject;
        // A new user's history already holds the first credential's digest; with the default size
        // of 6 that credential is rejected until six further changes have pushed it out.
        UamsCredentialHistory history = new UamsCredentialHistory(user
                .getName(), credHistorySize);

        UamsCredentialDigest digest = getDigest(user.getCredentials());

        history.add(digest);

        UamsProperties h = user.getProperties();
        if (h == null) {
            h = new UamsProperties();
        }
        scheme.setObject(h, history);

        user.setProperties(h);

        return user;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * mellano.uamsimpl.server.obj.storage.policy.AbstractObjectPolicy#onSetObject
     * (java.lang.Object, mellano.uams.UamsObject, mellano.uams.UamsObject)
     */
    @Override
    protected UamsObject onSetObject(Object session, UamsObject newObject,
            UamsObject oldObject) throws UamsVerificationException,
            UamsOperationException {

        UamsUser newUser = (UamsUser) newObject;
        UamsUser oldUser = (UamsUser) oldObject;
        // Unchanged credentials skip the history, so updates to other fields never touch it; the
        // test uses the credential's own equals.
        if (oldUser.getCredentials().equals(newUser.getCredentials())) {
            // credential was not changed
            return newObject;
        }

        // The history comes from the stored old user, so properties sent with the update do not
        // decide which digests are checked.
        UamsProperties h = oldUser.getProperties();
        if (h == null) {
            h = new UamsProperties();
        }

        UamsCredentialHistory history;
        try {
            history = (UamsCredentialHistory) scheme.getObject(h,scheme.entryKey(newUser));
            // Resizing keeps the most recent digests: shrinking from 6 to 4 with 6 stored copies
            // entries 2 to 5 and drops the two oldest.
            if (history.getSize() != credHistorySize) {
                history.setSize(credHistorySize);
            }
        } catch (UamsNotFoundException unf) {
            // can not find one, create new one
            history = new UamsCredentialHistory(newUser.getName(),
                    credHistorySize);
        }

        UamsCredentialDigest digest = getDigest(newUser.getCredentials());
        // A match with any stored digest rejects the whole update before the history is changed.
        if (history.contains(digest))
            throw new UamsVerificationException("credential exists in history");

        // When the history is full, add drops the oldest digest to make room for this one.
        history.add(digest);

        UamsProperties np = newUser.getProperties();
        if (np == null) {
            np = new UamsProperties();
        }
        // The updated history goes into the new user's properties; if the old user had none, this
        // is where it first appears.
        scheme.setObject(np, history);
        newUser.setProperties(np);
        return newUser;
    }


    /*
     * (non-Javadoc)
     * 
     * @see
     * mellano.uamsimpl.server.obj.storage.policy.AbstractObjectPolicy#onRemoveObject
     * (java.lang.Object, mellano.uams.UamsObject)
     */
    @Override
    protected UamsObject onRemoveObject(Object session, UamsObject oldObject)
            throws UamsVerificationException, UamsOperationException {
        // Removal returns the object untouched and raises no error.
        return oldObject;
    }


    /**
     * Being final, this lookup by the credential's runtime class name cannot be overridden by
     * subclasses.
     */
    final protected UamsCredentialDigest getDigest(UamsCredential cred)
            throws UamsOperationException {
        CredentialDigestFactory factory =
            (CredentialDigestFactory) factoriesMap.get(cred.getClass()
                .getName());

        return factory.createDigest(cred);
    }
}
