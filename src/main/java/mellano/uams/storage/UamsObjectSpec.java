package mellano.uams.storage;

/** Specification (initial contents) from which a UAMS object is constructed. */
public interface UamsObjectSpec
{
}
