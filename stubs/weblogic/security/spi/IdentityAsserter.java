// Stand-in for WebLogic's weblogic.security.spi.IdentityAsserter (token to identity, WebLogic 7/8; no member is called); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

public interface IdentityAsserter {
}
