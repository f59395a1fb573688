package mellano.uamsimpl.tools.protection.coder;

/**
 * Encodes and decodes text for a given coding entity.
 */
public interface Encoder {

    public String encode(String input, CodingEntity entity) throws EncodingException;

    public String decode(String input, CodingEntity entity) throws EncodingException;
}
