package mellano.uamsx.external.login;

import java.io.Serializable;

/**
 * One parameter of additional login data: its name, type and the options to choose from.
 */
public interface AdditionalLoginParameter extends Serializable
{
	public String getName();

	public int getType();

	public String[] getOptions();

	public void setName(String name);

	public void setOptions(String[] options);
}
