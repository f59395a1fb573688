package mellano.uams.auth;

/** Context returned by AuthenticationServiceStub: status 1 (success), no ticket. */
class AuthenticationContextStub implements UamsAuthenticationContext
{
public int getStatus() { return 1; }
public long getUserStatus() { return 0; }
public String getTicket() { return null; }
public Object getOutData() { return null; }
}
