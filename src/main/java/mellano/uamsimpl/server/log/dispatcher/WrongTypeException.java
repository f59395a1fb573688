package mellano.uamsimpl.server.log.dispatcher;

/**
 * Thrown when an event cannot be put in a log queue because of its type.
 */
public class WrongTypeException extends Exception
{
}
