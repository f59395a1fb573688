package mellano.uamsimpl.server.log.dispatcher;

/**
 * Thrown when an event is taken from a log queue that holds none.
 */
public class EmptyListException extends Exception
{
}
