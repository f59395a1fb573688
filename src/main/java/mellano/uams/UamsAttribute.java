package mellano.uams;

/** An attribute holding one or more values. */
public interface UamsAttribute extends Cloneable {
}
