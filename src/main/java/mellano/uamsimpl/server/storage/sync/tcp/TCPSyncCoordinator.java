/*
 * Standalone entry point for the sync coordinator. It reads the incoming and outgoing ports, the
 * offline-client expiration and the keep-alive interval from UamsSystem properties, prints a
 * banner and starts a TCPCoordinator, whose threads keep the process running after main returns.
 */
package mellano.uamsimpl.server.storage.sync.tcp;

import mellano.uams.UamsSystem;

import java.io.IOException;

public class TCPSyncCoordinator {

	public static String UAMS_CASH_COORD_OFFLINE_CLIENT_EXPIRATION = "cache.syncronization.offlineclient.expiration";
	/**
	 * Expiration in seconds; the constructor multiplies it by 1000, so the default of 60 becomes
	 * 60000 ms.
	 */
	public static int DEFAULT_UAMS_CASH_COORD_OFFLINE_CLIENT_EXPIRATION = 1*60;
	
	public TCPSyncCoordinator() throws IOException {
		int inPort = UamsSystem.getPropertyInt(CacheSyncTCPMessanger.UAMS_CACH_COORDINATOR_PORT,
		CacheSyncTCPMessanger.DEFAULT_UAMS_CACH_COORDINATOR_PORT);

	int outPort = UamsSystem.getPropertyInt(CacheSyncTCPMessanger.UAMS_CACH_COORDINATOR_MULTICAST_PORT,
		CacheSyncTCPMessanger.DEFAULT_UAMS_CACH_COORDINATOR_MULTICAST_PORT);

	long clientOfflineExpiration = 1000*UamsSystem.getPropertyInt(UAMS_CASH_COORD_OFFLINE_CLIENT_EXPIRATION,
		DEFAULT_UAMS_CASH_COORD_OFFLINE_CLIENT_EXPIRATION);


	// Also configured in seconds and converted to milliseconds, for OutMsgAgent's wait timeout on
	// an empty queue.
	long imHereTimeout = 1000*UamsSystem.getPropertyInt(CacheSyncTCPMessanger.UAMS_COORD_IMHERE_MSG_INTERVAL,
		CacheSyncTCPMessanger.DEFAULT_UAMS_COORD_IMHERE_MSG_INTERVAL);

		System.out.println("=====================================");
		System.out.println("= Sync Coordinator Server starting  =");
		System.out.println("=   incoming msgs port : " + inPort + "       =");
		System.out.println("=   outgoing msgs port : " + outPort + "       =");
		System.out.println("=====================================");

		new TCPCoordinator(inPort, outPort,clientOfflineExpiration, imHereTimeout);
	}



	/**
	 * Starts the sync coordinator server.
	 */
	public static void main(String[] args) {

		try {
			new TCPSyncCoordinator();
		} catch(Exception e) {
			// Startup failures are only printed, after which main returns without a running
			// coordinator.
			System.out.println("Coordinator initialization has failed: " + e.toString());
			e.printStackTrace();
		}  
	}

}
