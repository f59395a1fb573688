package mellano.uamsx.external.authz;

import mellano.uamsx.external.io.SecuritySerializable;

import java.io.Serializable;
import java.util.Map;

/**
 * An object which encapsulates an authorization result. This class reflects a
 * possible authorization decision result and additional attributes:
 * <ul>
 * <li>one-time authorization - true if the decision for the given action is made
 * for a single point (or very small time-frame) of time.</li>
 * <li>access level - implementation dependent value.</li>
 * <li>expiration - the authorization result is supposed to be valid for a
 * specific period of time.</li>
 * <li>access context - implementation dependent conditions in which
 * the result is valid.</li>
 * </ul>
 */
public final class AuthorizationResult implements Serializable, SecuritySerializable {
	// **********************
	// * Public constants *
	// **********************
	/** Indifferent decision. */
	public final static int INDIFFERENT = 0;
	/** Grant authorization for the given action. */
	public final static int GRANT = 1;
	/** Deny authorization for the given action. */
	public final static int DENY = 2;

	/**
	 * Expiration attribute which represent authorization which does not expire.
	 */
	public final static long NEVER_EXPIRED = 0;

	/** No access. */
	public final static int ACCESS_NONE = 0;
	/** Full access level. */
	public final static int ACCESS_FULL = 1;
	/** Partial (limited) access level. */
	public final static int ACCESS_PARTIAL = 2;

	// ****************************
	// * Instance data members *
	// ****************************
	/** Authorization decision. */
	private int m_decision = INDIFFERENT;
	/**
	 * The attribute which denotes whether the decision is made for a single
	 * point (or very small time-frame) of time, or may be considered as valid
	 * for a longer time period which is described by the expiration attribute.
	 */
	private boolean m_oneTime = false;
	/**
	 * Expiration attribute which describes the authorization validation time.
	 * If this value is set to {@link #NEVER_EXPIRED} the authorization has no
	 * expiration limitations.
	 */
	private long m_expiration = NEVER_EXPIRED;
	/**
	 * Implementation dependent conditions in which the result is valid.
	 */
	private Map m_accessContext = null;
	/**
	 * Implementation dependent authorization level.
	 * Possible values are:
	 * <ul>
	 * <li>{@link AuthorizationResult#ACCESS_NONE}</li>
	 * <li>{@link AuthorizationResult#ACCESS_FULL}</li>
	 * <li>{@link AuthorizationResult#ACCESS_PARTIAL}</li>
	 * </ul>
	 */
	private int m_accessLevel = ACCESS_NONE;

	// *****************************
	// * Constructor(s) *
	// *****************************
	/**
	 * Constructor.
	 * 
	 * @param a_decision Authorization decision - one of the elements defined
	 *            above.
	 */
	public AuthorizationResult(int a_decision) {
		// Only the decision is set. Expiration stays NEVER_EXPIRED, one-time stays false, the
		// access level stays ACCESS_NONE and the context stays null. The decision is not checked
		// against the constants, so any int is stored.
		m_decision = a_decision;
	}

	/**
	 * Constructor.
	 * 
	 * @param a_decision Authorization decision - one of the elements defined
	 *            above.
	 * @param a_context Authorization access context.
	 */
	public AuthorizationResult(int a_decision, Map a_context) {
		m_decision = a_decision;
		// The map is stored by reference, not copied, so later changes by the caller show through
		// getAccessContext. Serializing this result also requires the map and its contents to be
		// serializable.
		m_accessContext = a_context;
	}

	/**
	 * Constructor.
	 * 
	 * @param a_decision Authorization decision - one of the elements defined
	 *            above.
	 * @param a_accessLevel Access level.
	 * @param a_context Authorization access context.
	 */
	public AuthorizationResult(int a_decision, int a_accessLevel, Map a_context) {
		// Expiration and one-time keep their defaults, NEVER_EXPIRED and false.
		m_decision = a_decision;
		m_accessContext = a_context;
		m_accessLevel = a_accessLevel;
	}

	/**
	 * Constructor.
	 * 
	 * @param a_decision Authorization decision - one of the elements defined
	 *            above.
	 * @param a_expiration Expiration attribute which describes the
	 *            authorization validation time. If this value is set to
	 *            {@link #NEVER_EXPIRED} the authorization has no expiration
	 *            limitations.
	 * @param a_oneTime The attribute which denotes whether the decision is made
	 *            for a single point (or very small time-frame) of time, or may
	 *            be considered as valid for a longer time period which is
	 *            described by the expiration attribute.
	 * @param a_context Authorization access context.
	 */
	public AuthorizationResult(int a_decision, long a_expiration, boolean a_oneTime, Map a_context) {
		// The access level stays ACCESS_NONE, even when the decision is GRANT.
		m_decision = a_decision;
		m_accessContext = a_context;
		m_expiration = a_expiration;
		m_oneTime = a_oneTime;
	}

	/**
	 * Constructor.
	 * 
	 * @param a_decision Authorization decision - one of the elements defined
	 *            above.
	 * @param a_expiration Expiration attribute which describes the
	 *            authorization validation time. If this value is set to
	 *            {@link #NEVER_EXPIRED} the authorization has no expiration
	 *            limitations.
	 * @param a_oneTime The attribute which denotes whether the decision is made
	 *            for a single point (or very small time-frame) of time, or may
	 *            be considered as valid for a longer time period which is
	 *            described by the expiration attribute.
	 * @param a_accessLevel Access level.
	 * @param a_context Authorization access context.
	 */
	public AuthorizationResult(int a_decision, long a_expiration, boolean a_oneTime,
			int a_accessLevel, Map a_context) {
		// No value is range-checked, so the expiration and access level are kept exactly as
		// passed.
		m_decision = a_decision;
		m_accessContext = a_context;
		m_expiration = a_expiration;
		m_oneTime = a_oneTime;
		m_accessLevel = a_accessLevel;
	}

	// *************************
	// * Public services *
	// *************************
	/**
	 * Provides the authorization decision.
	 * 
	 * @return Integer representation of the authorization decision - one of the
	 *         elements defined above.
	 */
	public int getDecision() {
		// INDIFFERENT (0) unless a constructor stored another value. Values outside the three
		// constants are returned unchanged.
		return m_decision;
	}

	/**
	 * Returns the attribute which denotes whether the decision is made for a
	 * single point (or very small time-frame) of time, or may be considered as
	 * valid for a longer time period which is described by the expiration
	 * attribute.
	 * 
	 * @return <code>true</code> if the decision is made for a single point
	 *         (or very small time-frame) of time, or <code>false</code>
	 *         otherwise.
	 */
	public boolean isOneTime() {
		// This is false unless it was set by a constructor that takes a_oneTime.
		return m_oneTime;
	}

	/**
	 * Returns the expiration attribute which describes the authorization
	 * validation time.
	 * 
	 * @return The expiration attribute <code>long</code> value. If this value
	 *         is set to {@link #NEVER_EXPIRED} the authorization has no
	 *         expiration limitations.
	 */
	public long getExpiration() {
		// Zero means NEVER_EXPIRED, so no other meaning can be given to an expiration of 0. This
		// class sets no time unit.
		return m_expiration;
	}

	/**
	 * Provides authorization access context.
	 * 
	 * @return The <code>Map</code> conditions in which the result is valid.
	 */
	public Map getAccessContext() {
		// Returns the same map instance given to the constructor. It is null when a constructor
		// without a context was used.
		return m_accessContext;
	}

	/**
	 * Provides authorization access level.
	 * 
	 * @return The access level. Possible values are:
	 *         <ul>
	 *         <li>{@link AuthorizationResult#ACCESS_NONE}</li>
	 *         <li>{@link AuthorizationResult#ACCESS_FULL}</li>
	 *         <li>{@link AuthorizationResult#ACCESS_PARTIAL}</li>
	 *         </ul>
	 */
	public int getAccessLevel() {
		// Returns ACCESS_NONE (0) unless a constructor that takes a_accessLevel was used.
		return m_accessLevel;
	}
}
