package mellano.uams.cred;

import mellano.uams.UamsCredential;

/** Credential with creation and effective dates. */
public interface UamsExtendedCredential extends UamsCredential
{
public long getEffectiveDate();
public void setEffectiveDate(long effectiveDate);
public long getCreationDate();
}
