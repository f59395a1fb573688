/*
 * Copies key attributes from a hashtable-based spec onto a crypto key, setting only the entries
 * that are present. Any other kind of spec returns false and leaves the key untouched. Numeric
 * entries are converted from their text form, the encoded key is decoded with NonRFCBase64, and
 * the two date entries go through dateToLong, which accepts either a Long timestamp or a
 * day/month/year string. Rejections from the key's setters and date-parsing errors reach the
 * caller as UamsOperationException.
 */
package mellano.uamsimpl.shared.obj.manage.impl;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsVerificationException;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.server.crypto.UamsCryptoKeyImpl;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.manage.UamsObjectCallbackHandler;
import mellano.uamsimpl.shared.utils.NonRFCBase64;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class UamsDefCryptoKeyUpdator implements UamsObjectCallbackHandler {

	/**
	 * SimpleDateFormat is not thread-safe, so this one shared instance is only used inside blocks
	 * synchronized on itself.
	 */
	private static final SimpleDateFormat format=new SimpleDateFormat("dd/MM/yyyy");

	public boolean update(UamsObject obj, UamsObjectSpec spec) throws UamsOperationException, UamsVerificationException {
		if (!(spec instanceof UamsObjectHashtableSpec)) {
			return false;
		}
		try {
			synchronized (format) {
				// Strict parsing makes out-of-range fields, such as a month of 13, fail instead of
				// rolling over into the next year.
				format.setLenient(false);
			}
			UamsObjectHashtableSpec hash=(UamsObjectHashtableSpec)spec;
			UamsCryptoKeyImpl key=(UamsCryptoKeyImpl)obj;
			String alg=(String)hash.get("cryptoAlgorithm");
			if (alg!=null){
				key.setAlgorithm(alg);
			}
			if (hash.get("length")!=null){
				// Appending "" turns either an Integer or a String entry into text, so Integer 128
				// and "128" both give 128; non-numeric text throws NumberFormatException, which is
				// not wrapped here.
				int len=Integer.parseInt(hash.get("length")+"");
				key.setLength(len);
			}
			String mode=(String)hash.get("cryptoAlgorithmMode");
			if (mode!=null){
				key.setAlgorithmMode(mode);
			}
			String padd=(String)hash.get("cryptoAlgorithmPadding");
			if (padd!=null){
				key.setAlgorithmPadding(padd);
			}
			String frmt=(String)hash.get("cryptoFormat");
			if (frmt!=null){
				key.setFormat(frmt);
			}
			String keyF=(String)hash.get("formattedKey");
			if (keyF!=null){
				key.setFormattedKey(NonRFCBase64.decode(keyF));
			}
			if (hash.get("flags")!=null){
				// The entry must already be a Long; any other type fails the cast.
				Long temp=(Long)hash.get("flags");
				key.setFlags(temp);
			}
			if (hash.get("creationDate")!=null){
				Object temp=hash.get("creationDate");
				try {
					key.setCreationDate(dateToLong(temp));
				}
				catch (Exception pe){
					throw new UamsOperationException(pe.toString());
				}
			}
			if (hash.get("expiration")!=null){
				Object temp=hash.get("expiration");
				try {
					key.setExpiration(dateToLong(temp));
				}
				catch (Exception pe){
					throw new UamsOperationException(pe.toString());
				}
			}
			if (hash.get("usageCounter")!=null){
				long temp=Long.parseLong(hash.get("usageCounter")+"");
				key.setUsageCounter(temp);
			}
			return true;
		}
		catch (UamsIllegalArgumentException e){
			throw new UamsOperationException(e.getMessage());
		}
	}

	/**
	 * Null yields 0 and a Long is returned as is; anything else is parsed from its toString as
	 * dd/MM/yyyy, which gives midnight in the default time zone.
	 */
	public static long dateToLong(Object dateObj) throws ParseException {
		if (dateObj==null){
			return 0;
		}
		else if (dateObj instanceof Long){
			return ((Long)dateObj).longValue();
		}
		else{
			synchronized (format) {
				return format.parse(dateObj.toString()).getTime();
			}
		}
	}
	
}
