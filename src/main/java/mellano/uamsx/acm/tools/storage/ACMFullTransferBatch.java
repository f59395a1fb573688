/*
 * Copies the objects of six read managers into the write managers paired with them, one store kind
 * at a time in array order. init looks up both manager arrays by service name and keeps them in
 * static fields. transfer calls init first, then for each index it enumerates the reader's objects
 * and adds each one to the writer at the same index. A duplicate is either overwritten with
 * setObject or reported, depending on the flag, and other storage failures are logged per object
 * without stopping the run.
 */
package mellano.uamsx.acm.tools.storage;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsSystem;
import mellano.uams.storage.UamsObjectManager;

public class ACMFullTransferBatch {
	/**
	 * Names are paired by index with writeNames, so both arrays need the same length and order;
	 * init sizes its single loop from the read array.
	 */
	public final static String[] readNames = { "NamespaceReader", "EnvItemReader", "EnvReader", "LEnvReader", "RoleReader", "UserReader" };
	public final static String[] writeNames = { "NamespaceWriter", "EnvItemWriter", "EnvWriter", "LEnvWriter", "RoleWriter", "UserWriter" };

	private static UamsObjectManager[] readManager;
	private static UamsObjectManager[] writeManager;

	public static void main(String[] args) throws Exception {
		switch (args.length) {
		case 0:
			transfer(false);
			break;
		case 1:
			// -v only runs init to look up all the services, without transferring anything.
			if (args[0].equalsIgnoreCase("-v"))
				init();
			else if (args[0].equalsIgnoreCase("-o"))
				transfer(true);
			else
				printUsage();
			break;
		default:
			printUsage();
			break;
		}

	}

	private static void printUsage() {
		System.out.println("Usage: " + ACMFullTransferBatch.class.getName() + " [-v (verify config) | -o (overwrite)] .");
	}

	public static void init() throws UamsException {
		System.out.println("Init start");
		readManager = new UamsObjectManager[readNames.length];
		writeManager = new UamsObjectManager[writeNames.length];

		for (int i = 0; i < readManager.length; i++) {
			readManager[i] = (UamsObjectManager) UamsSystem.getService(null, readNames[i]);
			writeManager[i] = (UamsObjectManager) UamsSystem.getService(null, writeNames[i]);
		}
		System.out.println("Init end");
	}

	public static void transfer(boolean overite) throws UamsException {
		init();
		for (int j = 0; j < readManager.length; j++) {
			// Strips the six-character "Reader" suffix for the log label, e.g. "RoleReader"
			// becomes "Role".
			System.out.println("START: " + readNames[j].substring(0, readNames[j].length() - 6));
			UamsEnumeration objects = readManager[j].getObjects(null, null, Long.MAX_VALUE);
			// i counts objects from 1 within the current manager and restarts for each store kind.
			for (int i = 1; objects.hasMore(); i++) {
				UamsObject obj = (UamsObject) objects.next();
				try {
					try {
						writeManager[j].addObject(null, obj);
						System.out.println("Uams Object " + obj.getName() + " added: " + i);
					} catch (UamsDuplicationException de) {
						if (overite) {
							writeManager[j].setObject(null, obj);
							System.out.println("Uams Object " + obj.getName() + " updated: " + i);
						} else {
							System.out.println("Failed: Uams Object " + obj.getName() + " already exists: " + i);
						}
					}
				} catch (UamsException e) {
					System.out.println(i + " Error: Failed to add " + obj.getName());
					e.printStackTrace();
				}
			}
			System.out.println("END: " + readNames[j].substring(0, readNames[j].length() - 6));

		}

	}
}
