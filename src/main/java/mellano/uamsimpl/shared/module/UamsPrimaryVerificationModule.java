/*
 * A single-instance module that checks the JVM classpath and logs selected system properties
 * through the primary logger service. init must come first: it fetches the logger, which activate,
 * readJvmParameters and terminate all write through. activate walks each classpath entry and logs
 * a warning for entries that are missing, empty directories, names too short to carry a suffix,
 * jars or zips that are empty or fail to open, and files of any other type. Only warnings are
 * produced; nothing is rejected. The verification service it hands out accepts every class name
 * without checks.
 */
package mellano.uamsimpl.shared.module;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModule;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

/**
 * A UAMS module implementation for verifying environment settings and other
 * security related configurations.
 * 
 * 
 * @responsibility validate other configurations
 * 
 * @module.name uams.primary.verifier
 */

public class UamsPrimaryVerificationModule extends UamsAbstractModule {

  /**
   * Static and shared by all instances. After the first construction, any later one in the same
   * class loader throws.
   */
  private static boolean isInstance = false;

  public static final String MODULE_NAME = "uams.primary.verifier";

  protected MyUamsPrimaryVerification verifier = null;

  protected UamsPrimaryLogger logger = null;

  /**
   * Names whose values readJvmParameters logs in full when they are set.
   */
  private static final String[] jvmUamsParameters = { 
    "mellano.system.home",
    "mellano.security.root",
    "mellano.security.home",
    "mellano.uams.config.log.dir", 
    "mellano.uams.mms",
    "mellano.uams.staticstart", 
    "mellano.uams.config.resource",
    "mellano.uams.config.overload", 
    "uams.start.quiet", 
    "mellano.uams.startup.force.password",
    "log.file.location",
    "ejb.location", "default.algorithm", "default.key.length",
    "default.key.expiration", "default.header.attrs",
    "default.trailer.attrs", };

  // values of these properties are masked when logged
  private static final String[] jvmSensitiveParameters = {
      "mellano.uams.startup.password" };

  /**
   * Java and container properties, logged last and unmasked.
   */
  private static final String[] jvmJavaParameters = { "java.ext.dirs",
      "weblogic.alternateTypesDirectory", "ws.ext.dirs",
      "java.net.preferIPv4Stack" };

  /**
   * Creates an instance of this class. Only one instance is allowed.
   * 
   * @throws UamsSecurityException
   *           in case this type of module is already instantiated.
   */
  public UamsPrimaryVerificationModule() throws UamsSecurityException {
    super();
    if (isInstance) {
      throw new UamsSecurityException();
    }
    m_name = MODULE_NAME;
    this.verifier = new MyUamsPrimaryVerification();
    isInstance = true;
  }

  /**
   * This module provides no module descriptor.
   * 
   * @return null
   */
  public UamsModuleDescriptor introduce() {
    return null;
  }

  /**
   * Obtains the UAMS primary logger module and initiates this module.
   */
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
      throws UamsOperationException {
    // The logger module is found by name in the config properties and its service is cast. A null
    // service aborts init, so later methods can rely on logger being set.
    logger = (UamsPrimaryLogger) ((UamsModule) props.getObject(
        "uams.primary.logger", null)).getService();
    if (logger == null) {
      throw new UamsOperationException(
          "Failed to obtain primary logger module.");
    }
    logger.log(this.getName(), "Initiated.");
  }

  /**
   * Clears the references to the verifier and the UAMS logger module.
   */
  public void terminate() throws UamsOperationException {
    verifier = null;
    logger.log(this.getName(), "Terminated.");
    this.logger = null;
  }

  /**
   * Returns an instance of the UamsPrimaryVerification implementing object
   * 
   * @return UamsService the verification service
   */
  public UamsService getService() {
    return this.verifier;
  }

  /**
   * Validates the classpath and logs selected JVM properties
   */
  public void activate() throws UamsOperationException {
    // The module is marked active before the checks run. Any exception from the walk is caught
    // below, so readJvmParameters still runs and activate does not fail.
    m_active = true;
    try {
      // verify the classpath files.
      String classPath = System.getProperty("java.class.path");
      logger.log(this.getName(), "Classpath: " + classPath);
      // The split uses the platform path separator. Entries are trimmed, and blank ones, as in
      // "a::b", are skipped.
      String[] partialClassPath = classPath.split(File.pathSeparator);
      for (int i = 0; i < partialClassPath.length; i++) {
        partialClassPath[i] = partialClassPath[i].trim();
        if (!partialClassPath[i].equals("")) {
          File file = new File(partialClassPath[i]);
          if (!file.exists()) {
            this.logger.log(this.getName(), "Classpath warning: "
                + partialClassPath[i] + " doesn't exist.");
            continue;
          }
          if (file.isDirectory()) {
            // Only an empty directory draws a warning. The contents of a non-empty directory are
            // not inspected.
            if (file.list().length == 0) {
              this.logger.log(this.getName(), "Classpath warning: "
                  + partialClassPath[i] + "directory is empty.");
            }
            continue;
          } else {
            // The suffix test takes the last four characters, so a shorter name such as "ab" would
            // give a negative substring start. Such names are reported as unknown instead.
            if (partialClassPath[i].length() < 4) {
              this.logger.log(this.getName(),
                  "Classpath warning: unknown type file "
                      + partialClassPath[i]);
              continue;
            }
            // The suffix is upper-cased so "lib.jar", "lib.Jar" and "LIB.JAR" all match the same
            // branch.
            String suffix = partialClassPath[i].substring(partialClassPath[i]
                .length()
                - 4, partialClassPath[i].length()).toUpperCase();
            if (suffix.equals(".JAR")) {
              JarFile jarFile = null;
              try {
                // Opening the jar tests that it is a readable archive. Reading the manifest makes
                // a malformed one raise an exception, and that is logged as a problem instead of
                // propagating.
                jarFile = new JarFile(partialClassPath[i]);
                if (jarFile.size() == 0) {
                  this.logger.log(this.getName(),
                      "Classpath warning: " + partialClassPath[i]
                          + " Jar file is empty.");
                }
                if (jarFile.getManifest() != null) {
                  jarFile.getManifest().getEntries();
                }
              } catch (Exception e) {
                this.logger.log(this.getName(),
                    "Classpath warning: " + partialClassPath[i]
                        + " problem : " + e.toString());
              } finally {
                // The archive is closed in every case, and a failing close is ignored so it cannot
                // mask the checks.
                if (jarFile != null) {
                  try {
                    jarFile.close();
                  } catch (IOException e) {
                  }
                }
              }
              continue;
            } else if (suffix.equals(".ZIP")) {
              ZipFile zipFile = null;
              try {
                zipFile = new ZipFile(partialClassPath[i]);
                // An empty zip is reported with the same "Jar file is empty" text used for jars.
                if (zipFile.size() == 0) {
                  this.logger.log(this.getName(),
                      "Classpath warning: " + partialClassPath[i]
                          + " Jar file is empty.");
                }
              } catch (Exception e) {
                this.logger.log(this.getName(),
                    "Classpath warning: " + partialClassPath[i]
                        + " problem : " + e.toString());
              } finally {
                if (zipFile != null) {
                  try {
                    zipFile.close();
                  } catch (IOException e) {
                  }
                }
              }
              continue;
            } else {
              this.logger.log(this.getName(),
                  "Classpath warning: unknown type file " + partialClassPath[i]);
              continue;
            }
          }
        }
      }
    } catch (Exception e) {
      // The failure is both logged and printed to standard error.
      logger.log(this.getName(), e.toString());
      e.printStackTrace();
    }

    readJvmParameters();
  }

  private void readJvmParameters() {
    logger.log(this.getName(), "Loading JVM properties...");
    for (int i = 0; i < jvmUamsParameters.length; i++) {
      String value = System.getProperty(jvmUamsParameters[i]);
      if (value != null) {
        String str = "-D" + jvmUamsParameters[i] + "=" + value;
        logger.log(this.getName(), str);
      }
    }
    // Only the presence of a sensitive property is recorded, for example
    // "-Dmellano.uams.startup.password=***********". Its value is never passed to the logger.
    for (int i = 0; i < jvmSensitiveParameters.length; i++) {
      String value = System.getProperty(jvmSensitiveParameters[i]);
      if (value != null) {
        String str = "-D" + jvmSensitiveParameters[i]
            + "=***********";
        logger.log(this.getName(), str);
      }
    }
    for (int i = 0; i < jvmJavaParameters.length; i++) {
      String value = System.getProperty(jvmJavaParameters[i]);
      if (value != null) {
        String str = "-D" + jvmJavaParameters[i] + "=" + value;
        logger.log(this.getName(), str);
      }
    }

  }

  /**
   * Handed out by getService. Its verify returns normally for every class name, so callers always
   * see success.
   */
  private class MyUamsPrimaryVerification implements UamsPrimaryVerification,
      UamsService {

    /**
     * Performs no verification.
     */
    public void verify(String className) throws UamsVerificationException {
    }

  }

}
