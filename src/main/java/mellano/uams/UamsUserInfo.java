package mellano.uams;

/** User status flags (UamsUser.getFlags) and account limits. */
public interface UamsUserInfo {
	public static final long ACCOUNT_DISABLED = 1L;
	public static final long ACCOUNT_LOCKED = 2L;
	public static final long ACCOUNT_EXPIRED = 4L;
	public static final long ACCOUNT_EXPIRING = 8L;
	public static final long ACCOUNT_NEVER_EXPIRED = 16L;
	public static final long ACCOUNT_ACTIVE = 32L;
	public static final long ACCOUNT_INEFFECTIVE = 64L;
	public static final long CREDENTIAL_EXPIRED = 512L;
	public static final long CREDENTIAL_EXPIRING = 1024L;
	public static final long LOGIN_DATE_BLOCKED = 4096L;
	/** 31 Dec 3000 00:00 UTC, the latest expiration the storages accept. */
	public static final long MAX_EXPIRATION = 32535129600000L;
}
