package mellano.uamsimpl.server.sum.storage;

/**
 * Gives the SUM environment a user works in.
 */
public interface SumEnvInfo
{
  public String getEnvironment( String user );
}
