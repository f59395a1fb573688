package mellano.uamsimpl.server.sessionctrl;

/**
 *	Marker of the specifications a session factory builds sessions from.
**/
public interface UamsSessionSpec
{
}
