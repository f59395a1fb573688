package mellano.uams.crypto;

// Data carrying a signature made with the key of a crypto resource.
public interface UamsSignedData {
	String getCryptoResourceName();
	byte[] getSignature();
	byte[] getSignedData();
}
