package mellano.uams.login;

import mellano.uams.UamsCredential;

import java.util.Hashtable;

/** Data collected from the user for one login step. */
public interface UamsLoginInputData
{
public String getName();
public void setName(String name);
public UamsCredential getCredential();
public void setCredential(UamsCredential credential);
public String getTarget();
public long getRequestedFlags();
public String getClientHost();
public String getAccessPointHost();
public Hashtable getIndata();
}
