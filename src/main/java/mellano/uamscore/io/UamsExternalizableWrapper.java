package mellano.uamscore.io;

/** Externalizable stand-in that writes an object of a class which is not itself uams serializable. */
public interface UamsExternalizableWrapper extends UamsExternalizable
{
}
