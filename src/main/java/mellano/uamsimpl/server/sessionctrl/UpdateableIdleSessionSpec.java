/*
 * Carries a template session together with a new last-touch time; the constructor sets both fields
 * and the two getters hand them back unchanged.
 */
package mellano.uamsimpl.server.sessionctrl;

import mellano.uams.sessionctrl.UamsSession;

public class UpdateableIdleSessionSpec implements UamsSessionSpec {

  public UpdateableIdleSessionSpec(UamsSession template, long newLastTouchTime) {
    templateSession = template;
    newLastTocuhTime = newLastTouchTime;
  }
  
  public UamsSession getTemplateSession() {
    return templateSession;
  }

  public long getLastTouchTime() {
    return newLastTocuhTime;
  }
  
  // ------------------------------------------------------------ Fields
  UamsSession templateSession = null;
  /**
   * Holds -1 only until the constructor runs, which always overwrites it.
   */
  long newLastTocuhTime = -1;
}
