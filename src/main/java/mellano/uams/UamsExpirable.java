package mellano.uams;

/** An object with an expiration time (epoch milliseconds). */
public interface UamsExpirable {
	public long getExpiration();
	public void setExpiration(long expiration);
}
