package mellano.uamsimpl.tools.protection.coder;

/**
 * Encodes and decodes text for one coding entity.
 */
public interface Codec {

    public String encode(String input) throws EncodingException;

    public String decode(String input) throws EncodingException;
}
