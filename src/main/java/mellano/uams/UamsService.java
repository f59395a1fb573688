package mellano.uams;

/** Marker of every service a UAMS module publishes. */
public interface UamsService {
}
