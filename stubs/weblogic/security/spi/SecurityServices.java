// Stand-in for WebLogic's weblogic.security.spi.SecurityServices (services the server hands a provider); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

public interface SecurityServices {
}
