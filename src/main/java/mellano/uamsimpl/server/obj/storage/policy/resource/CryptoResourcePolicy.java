/*
 * Rejects crypto resources whose settings are not allowed by an XML list of permitted algorithms,
 * each with a name and comma-separated keysize, mode and padding values. init loads that list,
 * either from a file named in the properties or from a default resource on the classpath. Adds and
 * sets both call checkCryptoResource, which reads the loaded document. init must therefore run
 * before any object is verified. Objects that are not crypto resources pass unchecked.
 */
package mellano.uamsimpl.server.obj.storage.policy.resource;

import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsVerificationException;
import mellano.uams.crypto.UamsCryptoResource;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.obj.storage.policy.AbstractObjectPolicy;
import mellano.uamsimpl.server.obj.storage.policy.InitializableObjectPolicy;
import mellano.uamsimpl.shared.utils.xml.XmlToDomParser;

import java.io.File;
import java.io.InputStream;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CryptoResourcePolicy extends AbstractObjectPolicy
                                  implements InitializableObjectPolicy {

  /** Crypto algorithm keysize configuration field */
  private static final String CRYPTO_ALG_KEYSIZE = "keysize";

  /** Crypto algorithm mode configuration field */
  private static final String CRYPTO_ALG_MODE = "mode";

  /** Crypto algorithm padding configuration field */
  private static final String CRYPTO_ALG_PADDING = "padding";

  /** Crypto configuration fields separator */
  private static final String VALUES_SEPARATOR = ",";

  /** The Crypto configuration xml dtd */
  private static final String CRYPTO_DTD =
           "<!DOCTYPE UamsCryptoConfig[\n" +
           "     <!ELEMENT UamsCryptoConfig (uamsCryptoAlgorithm+)>\n" +
           "     <!ELEMENT uamsCryptoAlgorithm (name, keysize, mode, padding)>\n" +
           "     <!ELEMENT name (#PCDATA)>\n" +
           "     <!ELEMENT keysize (#PCDATA)>\n" +
           "     <!ELEMENT mode (#PCDATA)>\n" +
           "     <!ELEMENT padding (#PCDATA)>\n" +
           "]>";

  /** The crypto configuration file property name */
  protected static final String CRYPTO_CONFIG_FILE = "policy.crypto.config.file";

  /** The default crypto config file */
  protected static final String DEFAULT_CRYPTO_CONFIG_FILE = "resource/mellano/uams/UamsCryptoConfig.xml";

  /** The crypto algorithms configuration document */
  protected Document doc = null;

  public CryptoResourcePolicy(){
  }

  /**
   * Overwrites doc on each call; parse errors are rethrown as operation exceptions carrying the
   * parser's message.
   */
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {

    String cryptoConfigFileName = props.getString(CRYPTO_CONFIG_FILE, null);
    // A property that is missing, empty or only whitespace selects the classpath default.
    if (cryptoConfigFileName != null && cryptoConfigFileName.trim().length() > 0) {
      File uamsCryptoConfigFile = new File(cryptoConfigFileName);
      // A configured path that does not exist fails at once rather than falling back to the
      // default.
      if (!uamsCryptoConfigFile.exists()) {
        UamsOperationException oe = new UamsOperationException("The crypto config file was not found");
        throw oe;
      }
      try {
        // The external file is validated against CRYPTO_DTD, while the default resource is parsed
        // without that DTD string.
        doc = XmlToDomParser.parse(uamsCryptoConfigFile, CRYPTO_DTD, true);
      } catch (SAXException e) {
        UamsOperationException oe = new UamsOperationException("The crypto config file doesn't match its dtd. " +
                                                               "Error is: " + e);
        throw oe;
      }
    } else {
      InputStream xmlStream =
              CryptoResourcePolicy.class.getClassLoader().getResourceAsStream(DEFAULT_CRYPTO_CONFIG_FILE);
      try {
        doc = XmlToDomParser.parse(xmlStream, true);
      } catch (SAXException e) {
        UamsOperationException oe = new UamsOperationException("The crypto config file doesn't match its dtd. " +
                                                               "Error is: " + e);
        throw oe;
      }
    }
  }

  /**
   * Checks that the given crypto resource has an algorithm, key length, key history length,
   * mode and padding allowed by the crypto configuration.
   *
   * @param newObject The new object.
   *
   * @throws UamsVerificationException In case of any error while verifying the object.
   */
  private void checkCryptoResource(UamsObject newObject)
          throws UamsVerificationException{
    if (!(newObject instanceof UamsCryptoResource)) {
      return;
    }

    UamsCryptoResource cryptoResource = (UamsCryptoResource) newObject;
    // Basic rules come before the lookup: a non-empty algorithm name, a key length of zero or
    // more, and a key history length of at least one.
    if ((cryptoResource.getAlgorithmName() == null) || (cryptoResource.getAlgorithmName().length() == 0))  {
      throw new UamsVerificationException(900010, new String[] {newObject.getName()});
    }
    if (cryptoResource.getKeyLength() < 0) {
      throw new UamsVerificationException(900011, new String[] {newObject.getName()});
    }
    if (cryptoResource.getKeyHistoryLength() <= 0) {
      throw new UamsVerificationException(900016, new String[] {newObject.getName()});
    }

    // Find the corresponding algorithm node in the configuration file
    boolean isAlgNameFound = false;
    boolean isKeyValid = true;
    // Scans the algorithm entries in document order and stops at the first whose trimmed name
    // equals the resource's algorithm name exactly, case included.
    NodeList all = doc.getElementsByTagName("uamsCryptoAlgorithm");
    for(int i = 0; i < all.getLength(); ++i) {
      Node algorithm = all.item(i);
      // The first child of an algorithm entry is taken as its name element, and that element's
      // first child as the name text.
      Node algorithmName = algorithm.getFirstChild();

      if (!algorithmName.getFirstChild().getNodeValue().trim().
                    equals(cryptoResource.getAlgorithmName())) {
        continue;
      }

      isAlgNameFound = true;

      NodeList fields = algorithm.getChildNodes();
      for (int j = 0 ; j < fields.getLength() ; ++j) {
        Node child = fields.item(j);
        String name = child.getNodeName();
        String value = "";
        if (child.getFirstChild() != null) {
          value = child.getFirstChild().getNodeValue();
        }

        // The key length is compared as text, and an empty value is not excused. For example,
        // keysize "128,192,256" accepts 192 but rejects 100, which sets isKeyValid to false and
        // stops checking the other fields.
        if (name.equals(CRYPTO_ALG_KEYSIZE)) {
          if (!isValidValue(new Integer(cryptoResource.getKeyLength()).toString(),value,false)) {
            isKeyValid = false;
            break;
          }
        } else if (name.equals(CRYPTO_ALG_MODE)) {
          // A mode or padding that is null or blank on the resource is accepted whatever the
          // configuration lists.
          if (!isValidValue(cryptoResource.getAlgorithmMode(),value,true)) {
            isKeyValid = false;
            break;
          }
        } else if (name.equals(CRYPTO_ALG_PADDING)) {
          if (!isValidValue(cryptoResource.getAlgorithmPadding(),value,true)) {
            isKeyValid = false;
            break;
          }
        }
      }
      // Only the first matching entry is checked, so a later entry with the same name has no
      // effect.
      break;
    }

    // An unknown algorithm is reported before any field mismatch, with different error parameters.
    if (!isAlgNameFound) {
      String[] params = {cryptoResource.getAlgorithmName(), cryptoResource.getName()};
      throw new UamsVerificationException(900013, params);
    }

    if (!isKeyValid) {
      String[] params = {
        cryptoResource.getName(),
        cryptoResource.getAlgorithmName(),
        String.valueOf(cryptoResource.getKeyLength()),
        cryptoResource.getAlgorithmMode(),
        cryptoResource.getAlgorithmPadding()};
      throw new UamsVerificationException(900012, params);
    }
  }

  /** Checks if the given value is contained in the values list */
  private boolean isValidValue(String valueToCheck,String validValues, boolean ignoreNull){
    boolean isValidValue = false;
    // When ignoreNull is set, a blank value counts as valid. Otherwise an empty validValues yields
    // no tokens, so the result is false.
    if(ignoreNull){
      if((valueToCheck==null)||( valueToCheck.trim().length() == 0)){
        return true; // No value to check
      }
    }
    // Tokens are not trimmed. With "ECB, CBC", the token " CBC" does not match "CBC", so spaces
    // after commas in the configuration stop the following values from matching.
    StringTokenizer st = new StringTokenizer(validValues,VALUES_SEPARATOR);
    while(st.hasMoreTokens()){
      if(st.nextToken().equals(valueToCheck)){
        isValidValue = true;
        break;
      }
    }
    return isValidValue;
  }

  public int getPolicyEvents(){
    return 6;
  }

  /**
   * Both add and set run the same check before delegating to the base class, so an invalid
   * resource never reaches it.
   */
  protected UamsObject onAddObject(Object session, UamsObject newObject)
          throws UamsVerificationException, UamsOperationException {
    checkCryptoResource(newObject);
    return super.onAddObject(session, newObject);
  }

  protected UamsObject onSetObject(Object session, UamsObject newObject, UamsObject oldObject)
          throws UamsVerificationException, UamsOperationException {
    checkCryptoResource(newObject);
    return super.onSetObject(session, newObject, oldObject);
  }
}
