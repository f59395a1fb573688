/*
 * Serializes a Class object as its fully qualified name through writeUTF and rebuilds it on read
 * by loading that name. The constructor casts its argument, so the wrapped value must be a Class
 * or null, and writeExternal needs it set.
 */
package mellano.uamscore.io;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class UamsWClass implements UamsExternalizableWrapper {
  Class classInt = null;

  /**
   * C'tor
   */
  public UamsWClass() {
    this(null);
  }

  /**
   * C'tor
   *
   * @param obj Object to wrap
   */
  public UamsWClass(Object obj) {
    classInt = (Class) obj;
  }

  /**
   * @see mellano.uamscore.io.UamsExternalizableWrapper#writeExternal(UamsObjectOutput)
   */
  public void writeExternal(UamsObjectOutput out) throws IOException {
    String s = classInt.getName();
    out.writeUTF(s);
  }

  /**
   * @see mellano.uamscore.io.UamsExternalizableWrapper#readExternal(UamsObjectInput)
   */
  public Object readExternal(UamsObjectInput in) throws IOException {
    String s = in.readUTF();
    try {
      // Loads the class without running its static initializers, through the loader of this
      // wrapper class rather than the caller's.
      classInt = Class.forName(s, false, UamsWClass.class.getClassLoader());
      return classInt;
    } catch (Exception ex) {
      StringWriter sw = new StringWriter();
      sw.write("Failed: ");
      PrintWriter pw = new PrintWriter(sw);
      ex.printStackTrace(pw);
      throw new IOException(sw.getBuffer().toString());
    }

  }


}
