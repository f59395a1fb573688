package mellano.uamsimpl.tools.protection.coder;

/**
 * The kinds of content an encoder can protect data for.
 */
public enum CodingEntity {
    HTML
}
