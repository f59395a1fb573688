// Stand-in for WebLogic's weblogic.security.spi.IdentityAsserterV2 (token to identity, WebLogic 9+; no member is called); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

public interface IdentityAsserterV2 {
}
