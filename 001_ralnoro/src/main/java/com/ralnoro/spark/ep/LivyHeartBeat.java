/*
 * Background thread that polls a Livy session's state every five seconds while the client stays
 * open, and stops once the state reaches one of a fixed set of end states.
 */
package com.ralnoro.spark.ep;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class LivyHeartBeat extends Thread {

	private static final Logger logger = Logger.getLogger(LivyHeartBeat.class);
	private final LivyClient livyClient;
	private final int sessionId;
	
	public LivyHeartBeat(LivyClient client, int id) {
		livyClient = client;
		sessionId = id;
	}
	
	// thread's run method
	@Override
	public void run()
	{
		String state;
		
		try {
		
			while (livyClient.isClosed() == false) {
				
				JSONObject jSessionResponse = livyClient.getSessionState(sessionId);
				
				state = jSessionResponse.getString("state");
				
				// Any of these states ends the thread at once, after logging the final state.
				if (state.equals("not_found") ||
					state.equals("shutting_down") ||
					state.equals("dead") ||
					state.equals("killed") ||
					state.equals("error") ||
					state.equals("success")) {
				
				    logger.info("Livy session heartbeat thread terminated. Session " + sessionId + " state: " + state);
				    return;
				}
				
			    Thread.sleep(5000);
		    }
		
		    logger.info("Livy session has been closed. Livy session heartbeat thread terminated.");
			
		} catch (Exception e) {
            // Any exception, including an interrupt during the sleep, is logged and ends the
            // polling.
            logger.error("Exception occurred", e);			
		}
	}
}
