/*
 * Renames a logic environment in place by passing its current name through changeLEnvName. update
 * casts the object to ACMLogicEnvironment, stores the mapped name and always returns true; the
 * spec argument is never read. UserACM55Updator calls changeLEnvName too, to rewrite the
 * environment part of role names, so both use the same table and the same fallback rule.
 */
package mellano.uamsx.acm.shared.obj.manage.impl;

import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsVerificationException;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.manage.UamsObjectCallbackHandler;
import mellano.uamsx.acm.shared.obj.ACMLogicEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ACMLogicEnv55Updator implements UamsObjectCallbackHandler {
	/**
	 * Exact, case-sensitive lookup table from old names to new names. Several old names map to the
	 * same new name, such as "JMS" and "EAI".
	 */
	private static Map<String,String> s_lnenv_names;
	static{
		s_lnenv_names = new HashMap<String,String>();
		s_lnenv_names.put("_LE",          "LE_PE");
		s_lnenv_names.put("PROD_AR",      "LE_PROD_AR_PE");
		s_lnenv_names.put("PEAI",         "LE_PEAI1_PE");
		s_lnenv_names.put("PC_PROD_LE",   "LE_PC_PROD");
		s_lnenv_names.put("JMSURM",       "LE_JMS1URM_PE");
		s_lnenv_names.put("JMS3",         "LE_JMS3_PE");
		s_lnenv_names.put("JMS2",         "LE_JMS2_PE");
		s_lnenv_names.put("JMS",          "LE_JMS1_PE");
		s_lnenv_names.put("EAI",          "LE_JMS1_PE");
		s_lnenv_names.put("DR_ACM1",      "LE_PEAI1_PE");
		s_lnenv_names.put("DDMU",         "LE_DDMU_PE");
		s_lnenv_names.put("BC_QA_LE",     "LE_ACM_QA");
		s_lnenv_names.put("ACM1URM",      "LE_ACM1URM_PE");
		s_lnenv_names.put("ACM1",         "LE_ACM1_PE");
		s_lnenv_names.put("ACM",          "LE_ACM1_PE");
		// The map is replaced with an unmodifiable view once it is filled, so no later code can
		// change the mapping.
		s_lnenv_names = Collections.unmodifiableMap(s_lnenv_names);
	}
	
	public boolean update( UamsObject object, UamsObjectSpec lenvSpec)throws UamsOperationException, UamsVerificationException {
		ACMLogicEnvironment lenv = (ACMLogicEnvironment) object;
		String newName = changeLEnvName(lenv.getName());
		lenv.setName(newName);
		return true;
	}
	
	protected static String changeLEnvName(String lenvName){
		// This check runs before the table lookup, and it throws NullPointerException if the name
		// is null.
		if (lenvName.equals("LE_admin")){
			return "LE_Env_admin";
		}
		String newlenvName = s_lnenv_names.get(lenvName); 
		if (newlenvName != null){
			return newlenvName;
		}
		// Fallback for names not in the table: the last two characters are dropped and an "LE_"
		// prefix is added. For example, "BILL_LE" becomes "LE_BILL_", then "LE_BILL_PE". A name
		// shorter than two characters makes substring throw StringIndexOutOfBoundsException.
		newlenvName = "LE_" + lenvName.substring(0,lenvName.length() - 2);
		newlenvName = newlenvName + "PE";
		return newlenvName;
	}

}
