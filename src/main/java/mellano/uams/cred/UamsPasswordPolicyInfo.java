/*
 * Holds password-policy settings as plain properties: length bounds, minimum counts per character
 * class, limits on consecutive and ascending characters, a user-id flag, a bad-patterns file path,
 * a regular expression, a list of properties to check, and history settings. Each setter stores
 * its value as given, with no range or consistency checks, so a minimum above the maximum is
 * accepted. The defaults leave every rule at zero, false or null except the maximum length.
 */
package mellano.uams.cred;

import mellano.uamscore.io.UamsSerializable;

import java.io.Serializable;

/** This class is used by UM Core to obtain information about password policy.
  * It is used to obtain global policy information (when uamsid==null)
  * and policy information for the specified identity. */
public final class UamsPasswordPolicyInfo implements Cloneable,Serializable,UamsSerializable
{
private int m_minLen;
private int m_maxLen;
private int m_lowCaseMin;
private int m_upCaseMin;
private int m_numericMin;
private int m_nonAlphaMin;
private int m_consecCharsNum;
private int m_ascendCharsNum;
/**
 * Stored and returned as the same array reference, so later changes by the caller show through
 * this object and through its clones.
 */
private String[] m_propsForCheck;
private boolean m_checkUserId;
private String m_filePath;
private String m_regexp;
/**
 * History size is independent of the threshold-days setting and of its enable flag; this class
 * never combines them.
 */
private int m_pwdHistorySize;
private int m_pwdHistoryThresholdDays;
private boolean m_enablePwdHistoryDays;

/** Creates policy info with default values. */
public UamsPasswordPolicyInfo()
  {
  m_minLen = 0;
  // 240 is the only non-zero default, so a fresh policy has bounds 0 to 240.
  m_maxLen = 240;
  m_lowCaseMin = 0;
  m_upCaseMin = 0;
  m_numericMin = 0;
  m_nonAlphaMin = 0;
  m_consecCharsNum = 0;
  m_ascendCharsNum = 0;
  m_propsForCheck = null;
  m_checkUserId = false;
  m_filePath = null;
  m_regexp = null;
  m_pwdHistorySize = 0;
  m_pwdHistoryThresholdDays = 0;
  m_enablePwdHistoryDays = false;
  }

public void setMinimalLength(int minLen) { m_minLen = minLen; }
public int getMinimalLength() { return m_minLen; }
public void setMaximalLength(int maxLen) { m_maxLen = maxLen; }
public int getMaximalLength() { return m_maxLen; }
public void setLowerCaseMin(int lowCaseMin) { m_lowCaseMin = lowCaseMin; }
public int getLowerCaseMin() { return m_lowCaseMin; }
public void setUpperCaseMin(int upCaseMin) { m_upCaseMin = upCaseMin; }
public int getUpperCaseMin() { return m_upCaseMin; }
public void setNumericMin(int numMin) { m_numericMin = numMin; }
public int getNumericMin() { return m_numericMin; }
public void setNonAlphaNumMin(int nonAlphaMin) { m_nonAlphaMin = nonAlphaMin; }
public int getNonAlphaNumMin() { return m_nonAlphaMin; }
public void setConsecCharsNum(int consecCharsNum) { m_consecCharsNum = consecCharsNum; }
public int getConsecCharsNum() { return m_consecCharsNum; }
public void setAscendCharsNum(int ascendCharsNum) { m_ascendCharsNum = ascendCharsNum; }
public int getAscendCharsNum() { return m_ascendCharsNum; }
public void setCheckUserId(boolean checkUserId) { m_checkUserId = checkUserId; }
public boolean getCheckUserId() { return m_checkUserId; }
/**
 * The bad-patterns accessors read and write m_filePath.
 */
public void setBadPatternsFile(String filePath) { m_filePath = filePath; }
public String getBadPatternsFile() { return m_filePath; }
public void setRegExpPattern(String regexp) { m_regexp = regexp; }
public String getRegExpPattern() { return m_regexp; }
/**
 * The credential-history accessors map to m_pwdHistorySize.
 */
public void setCredHistorySize(int pwdHistorySize) { m_pwdHistorySize = pwdHistorySize; }
public int getCredHistorySize() { return m_pwdHistorySize; }
public void setPropsForCheck(String[] propsForCheck) { m_propsForCheck = propsForCheck; }

/**
 * @return the m_pwdHistoryThresholdDays
 */
public int getPwdHistoryThresholdDays()
{
  return m_pwdHistoryThresholdDays;
}

/**
 * @param pwdHistoryThresholdDays the m_pwdHistoryThresholdDays to set
 */
public void setPwdHistoryThresholdDays(int pwdHistoryThresholdDays)
{
  this.m_pwdHistoryThresholdDays = pwdHistoryThresholdDays;
}

/**
 * @return the m_enablePwdHistoryDays
 */
public boolean isEnablePwdHistoryDays()
{
  return m_enablePwdHistoryDays;
}

/**
 * @param enablePwdHistoryDays the m_enablePwdHistoryDays to set
 */
public void setEnablePwdHistoryDays(boolean enablePwdHistoryDays)
{
  // Only stores the flag; nothing here links it to the threshold days.
  this.m_enablePwdHistoryDays = enablePwdHistoryDays;
}

public String[] getPropsForCheck() { return m_propsForCheck; }

/**
 * Object.clone makes a shallow copy: primitives and String references are copied, but
 * m_propsForCheck stays shared. The class is Cloneable, so this clone does not throw, though
 * callers must still handle the declared exception.
 */
public Object clone()
  throws CloneNotSupportedException
  {
  return super.clone();
  }

} // end of UamsPasswordPolicyInfo class
