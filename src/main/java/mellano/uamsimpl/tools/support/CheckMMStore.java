/*
 * Reads a properties store file, takes its uams.syscred entry and turns it back into a stored
 * user, then prints that user's credential expiration. With a second argument, the plain password
 * is wrapped as a credential and compared against the stored one. Control runs from main through
 * getFileContent and checkCredential to str2obj. A missing file or entry ends the run with exit
 * code 0. Decode and compare failures are printed and rethrown as UamsOperationException.
 */
package mellano.uamsimpl.tools.support;

import mellano.uams.UamsException;
import mellano.uams.UamsExpirableCredential;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsUser;
import mellano.uamsimpl.shared.utils.NonRFCBase64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

/**
 * UamsCheckMMStore utility allows to check the Master Password store data for different needs.
 */
public class CheckMMStore {
	public CheckMMStore() {
	}

	public static void main(String[] args) throws UamsException, IOException {
		if (args.length == 0) {
			System.out
					.println("Can be used with followinbg parameters: <uams_mm.store file full path> <plain text credential for compare>");
		}
		// The usage text does not stop the run. With no argument, or an empty first one, the
		// relative name uams_mm.store is used, resolved against the working directory.
		String fileName = (args.length == 0 || args[0] == null || args[0].length() == 0) ? "uams_mm.store"
				: args[0];
		Properties fileCont = getFileContent(fileName);

		// The name is hard coded
		String userName = "uams.syscred";

		String data = fileCont.getProperty(userName);
		// A value of only spaces counts as missing, the same as an absent key.
		if (data == null || data.trim().length() == 0) {
			System.out.println("The uams_mm.store file doesn't contain credentials for "
					+ userName);
			System.exit(0);
		}
		String inputPwd = null;
		// Surrounding spaces are dropped, so " secret " is compared as "secret"; a blank second
		// argument skips the comparison.
		if (args.length > 1 && args[1] != null && args[1].trim().length() != 0) {
			inputPwd = args[1].trim();
		}
		try {
			checkCredential(data, inputPwd);
		} catch (Exception e) {
			// The message from getNestedMessage is printed and also carried by the
			// UamsOperationException, so the run still fails after the output.
			String msg = UamsException.getNestedMessage(e);
			System.out.println(msg);
			throw new UamsOperationException(msg);
		}
	}

	private static void checkCredential(String data, String inputPwd) throws Exception {
		UamsPasswordCredential digestCred = null;
		if (inputPwd != null) {
			digestCred = new UamsPasswordCredential(inputPwd, 0L);
		}
		UamsExpirableCredential credential = null;

		// The stored text is trimmed before decoding. The result must be a UamsUser whose
		// credentials are a UamsExpirableCredential, or a ClassCastException reaches main's catch.
		UamsObject uo = (UamsObject) str2obj(data.trim());
		UamsUser user = (UamsUser) uo; // The data read from store is UamsObject and then expected to be UamsUser
		credential = (UamsExpirableCredential) user.getCredentials();
		// Date reads the expiration as milliseconds since the epoch.
		Date expiration = new Date(credential.getExpiration());
		System.out.println("Credential expiration is: " + expiration.toString());

		if (digestCred != null) {
			// Only a result of 0 is reported as a match; any other value counts as a mismatch.
			if (credential.check(digestCred) != 0) {
				System.out.println("The input credential doesn't fit the stored one");
			} else {
				System.out.println("The input credential fits the stored credential");
			}
		}
	}

	private static Properties getFileContent(String fileName) throws FileNotFoundException,
			IOException {
		if (fileName == null || fileName.length() == 0) {
			System.out.println("The uams_mm.store file can not be found or read");
			System.exit(0);
		}
		File dataFile = new File(fileName);
		if (!dataFile.exists() || !dataFile.canRead()) {
			System.out.println("The uams_mm.store file can not be found or read");
			System.exit(0);
		}
		Properties fileCont = new Properties();
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(dataFile));
		fileCont.load(bis);
		bis.close();
		return fileCont;
	}

	/**
	 * Undoes three layers in a fixed order: NonRFCBase64 text to bytes, gunzip those bytes, then
	 * Java deserialization of the single object inside.
	 */
	private static Object str2obj(String str) throws Exception {
		byte[] data = NonRFCBase64.decode(str);
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		GZIPInputStream gzipStream = new GZIPInputStream(bais);
		ObjectInputStream ois = new ObjectInputStream(gzipStream);
		return ois.readObject();
	}
}
