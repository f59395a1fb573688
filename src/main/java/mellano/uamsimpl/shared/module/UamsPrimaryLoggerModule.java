/*
 * A single-instance module that opens a numbered log file and exposes a service writing
 * timestamped lines to it. init must run before any log call, because it looks up the environment
 * loader to find the directory and creates the writer that the inner logger shares with the
 * module. terminate closes that writer. Write failures in the logger are swallowed, so logging
 * never throws to callers.
 */
package mellano.uamsimpl.shared.module;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsVersion;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModule;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;

public final class UamsPrimaryLoggerModule extends UamsAbstractModule {

  /**
   * Static, so it is shared by every instance: once one module is built, any further construction
   * in the same class loader throws.
   */
  private static boolean isInstance = false;

  public static final String HEADER = "<<< UAMS SYSTEM >>>";

  public static final String FILENAME = "uams_mm";

  public static final String FILEEXT = "log";

  public static final String MODULE_NAME = "uams.primary.logger";

  private Writer writer = null;

  private UamsEnvironmentLoader env = null;

  private MyUamsPrimaryLogger logger;

  public UamsPrimaryLoggerModule() throws UamsSecurityException {
    super();
    if (isInstance) {
      throw new UamsSecurityException();
    }
    m_name = MODULE_NAME;
    this.logger = new MyUamsPrimaryLogger();
    isInstance = true;
  }

  public UamsModuleDescriptor introduce() {
    return null;
  }

  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
      throws UamsOperationException {
    // The environment module is looked up under "system.environment" and its service is cast. A
    // null service stops init before any path or writer is set up.
    env = (UamsEnvironmentLoader) ((UamsModule) props.getObject(
        "system.environment", null)).getService();
    if (env == null) {
      throw new UamsOperationException(
          "Failed to obtain environment loader module.");
    }
    // Falls back to mellano.system.home. If both are empty, the path stays "" and the file is
    // created in the working directory.
    String path = env.getProperty("mellano.uams.config.log.dir", "")
        .trim();
    if (path.equals("")) {
      path = env.getProperty("mellano.system.home", "").trim();
    }

    // A slash is added only to a non-empty path, so a blank path leaves a bare file name that
    // resolves in the working directory.
    if (!path.equals("") && !path.endsWith("/")) {
      path += "/";
    }
    // pick the first log file index that is either free or writable
    int index = 0;
    while (true) {
      File f = new File(path + FILENAME + index + '.' + FILEEXT);
      if (f.exists()) {
        if (f.canWrite()) {
          break;
        }
        index++;
      } else {
        break;
      }
    }
    try {
      // The append flag is false, so a chosen existing file is truncated, not extended.
      writer = new FileWriter(path + FILENAME + index + '.' + FILEEXT, false);
    } catch (IOException e) {
      throw new UamsOperationException(UamsException.getNestedMessage(
          "Failed to initilize file writer", e));
    }

    logger.log(MODULE_NAME, "Uams version " + UamsVersion.getVersionString());
    logger.log(MODULE_NAME, "mellano.uams.UamsSystem location " +
    		getClass().getClassLoader().getResource("mellano/uams/UamsSystem.class"));
    logger.log(MODULE_NAME, "mellano.system.home " +
    		env.getProperty("mellano.system.home", "").trim());
    logger.log(MODULE_NAME, "Initiated - output file " + path + FILENAME
        + index + '.' + FILEEXT);

  }

  public void terminate() throws UamsOperationException {
    try {
      writer.close();
    } catch (IOException e) {
    }
    env = null;
    logger.log(MODULE_NAME, "Terminated.");
  }

  public UamsService getService() {
    return this.logger;
  }

  private class MyUamsPrimaryLogger implements UamsPrimaryLogger, UamsService {

    public void log(String moduleName, String msg) {
      try {
        // A line reads "<<< UAMS SYSTEM >>> :: <date> ::  < MODULE name > msg". Each line is
        // flushed at once so it reaches the file even if the process stops.
        StringBuffer str = new StringBuffer(HEADER);
        str.append(" :: ");
        str.append(new Date(System.currentTimeMillis()).toString());
        str.append(" :: ");
        str.append(" < MODULE " + moduleName + " > ");
        str.append(msg);
        str.append("\n");
        writer.write(str.toString());
        writer.flush();
      } catch (IOException e) {
      }
    }

  }

}
