package mellano.uamsimpl.shared.login;

import mellano.uamscore.io.UamsObjectInput;
import mellano.uamscore.io.UamsObjectOutput;
import mellano.uamscore.io.UamsObjectStreamConstans;

public class EnvironmentAdditionalData implements LoginAdditionalData {

  static final long serialVersionUID = -3836352597992021450L;

  public static String SELECTED_USER_ENV_KEY = "environment";

  String[] environments = null;

  /**
  * constructs a new EnvironmentAdditionalData instance
  * @param  envs - String[] containing available environments
  */
  public EnvironmentAdditionalData(String[] envs) {
    // The array is copied, so later changes to the caller's array do not show here. envs must not
    // be null, or clone throws NullPointerException.
    environments = envs.clone();
  }

  public String[] getEnvironments() {
    return environments;
  }

  /**
  * write object's content to the passed output stream.
  *
  * @param out          an output stream to write to.
  */
  public void writeExternal(UamsObjectOutput out) throws java.io.IOException {
    // The length is written ahead of the array to keep the stream layout. readExternal reads and
    // drops it, so the writer and reader must stay in step.
    if (environments != null) {
      out.writeCode(UamsObjectStreamConstans.TC_OBJECT);
      out.writeShort(environments.length);
      out.writeArray(environments, null);
    } else {
      out.writeCode(UamsObjectStreamConstans.TC_NULL);
    }
  }

  /**
  * fill this object from the passed input stream.
  * read exactly as many bytes, as needed for this object.
  *
  * @param in          an input stream to read from.
  *
  * @return            an object read (might be different from this one).
  */
  public Object readExternal(UamsObjectInput in) throws java.io.IOException {
    int code = in.readCode();
    switch (code) {
    case UamsObjectStreamConstans.TC_OBJECT:
      // array length precedes the array itself; not needed here
      in.readShort();
      environments = (String[]) in.readArray();
      break;

    case UamsObjectStreamConstans.TC_NULL:
      environments = null;
      break;

    default:
      throw new java.io.EOFException("Unexpected code : " + code);
    }
    return this;
  }

	/**
	*<P>
	*  Return a string representation of this AdditionalData.
	*</P>
	*/
	public String toString() {
		StringBuffer sb = new StringBuffer("Login Environment Additional Data. \n\tAvailable environments:");
		// A null array prints only the header line.
		for (int i=0;environments!=null && i<environments.length;i++) {
			String environment = environments[i];
			sb.append("\n\t\t").append(environment);
		}
		return sb.toString();
	}


}
