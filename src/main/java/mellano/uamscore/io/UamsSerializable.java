package mellano.uamscore.io;

/** Marker: the class is written field by field by UamsObjectOutputStream. */
public interface UamsSerializable
{
}
