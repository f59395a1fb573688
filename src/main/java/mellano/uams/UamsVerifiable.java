package mellano.uams;

/** An object that can check its own consistency. */
public interface UamsVerifiable {
	public void verify() throws UamsVerificationException;
}
