package mellano.uamsimpl.shared.service.crypto;

/**
 * Parameters of an encryption done by an extended encryption service.
 */
public interface UamsCryptoSpec {
}
