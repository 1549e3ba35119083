package com.ralnoro.hadoop.ep.client;

import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.security.CipherInfo;
import com.ralnoro.spark.ep.Session;
import com.ralnoro.spark.ep.SessionManager;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * This is the dispatcher to the SAS Spark driver destined to
 * EP continuous sessions, e.g. Legacy or EP
 */
public class EPCSDispatcher extends Dispatcher{
    private final static Logger logger = Logger.getLogger(EPCSDispatcher.class);

    /**
     * Package-private; parsing of args and credentials is left to the Dispatcher constructor.
     */
    EPCSDispatcher(String[] args, String user, CipherInfo userPWDCipherInfo,
                          CipherInfo authTokenCipherInfo) throws IOException {
        super(args,user,userPWDCipherInfo,authTokenCipherInfo);
    }

    /**
     * Starts a Continuous Session, either Legacy or Embedded Process
     */
    String startEPContinuousSession(String sessionType) throws IOException {
        // Only options that were actually given are copied, so the session keeps its defaults for
        // the rest.
        if ( restURL != null ) {
            customProperties.put("resturl", restURL);
        }
        if ( clusterID != null ) {
            customProperties.put("clusterid", clusterID);
        }
        if ( customJar != null ) {
            customProperties.put("customJars", customJar);
        }
        // sessionCaller marks the session as started by the dispatcher.
        customProperties.put("sessionType", sessionType);
        customProperties.put("sessionCaller", "DISPATCHER");
        //
        // if it is legacy, needs to set the environment for Spark EP
        //
        if ( sessionType.equals("legacy") ) {
            setEnvironmentForSparkEP();
        }
        //
        // start session
        //
        SessionManager.setTraceLevel(traceLevel);
        Session session = SessionManager.getSession(customProperties,
                userName, userPWDCipherInfo, authTokenCipherInfo);
        return session.getTrackingURL();
    }

    /**
     * This function builds a spark request and submits to the
     * continuous session
     *
     * @throws IOException
     */
    boolean executeScalaProgram() throws IOException {
        byte[] program;
        //
        // get execution code from either the
        // spark program or the code file
        //
        if ( sparkProgram != null && sparkProgram.length() > 0 ) {
            //
            // convert the program to a byte array
            //
            program = sparkProgram.getBytes(StandardCharsets.UTF_8);
        } else if ( sparkProgramFile != null && sparkProgramFile.length() > 0 ) {
            //
            // read the program file as byte array
            //
            program = UtilityFunctions.readLocalFileIntoArray(sparkProgramFile);
        } else {
            // Both missing, or both empty, ends here before any request is built.
            throw new IOException("Program was not specified.");
        }
        //
        // Build ExecutionRequest
        //
        ExecutionRequest request = new ExecutionRequest();
        request.setSourceCode(program);
        request.setScalaMode(scalaMode);
        //
        // submit and wait for completion
        //
        return submitRequest(request);
    }

    /**
     * This is for submitting a built request to a continuous session.
     * @throws IOException
     */
    private boolean submitRequest(ExecutionRequest request) throws IOException {
        boolean isSuccess = false;
        Session session;
        //
        // get language
        //
        if ( sparkLanguage == null || sparkLanguage.length() == 0 ) {
            // SCALA is the default language when none is given.
            sparkLanguage = "SCALA";
        }
        //
        // submit request to session
        //
        if ( SessionManager.isSessionRunning() ) {
            SessionManager.setTraceLevel(traceLevel);
            session = SessionManager.getRunningSession();
            isSuccess = session.execute(request, sparkLanguage);
        }
        logger.info(request.getMessage());
        logger.info("Execution request [" + request.getRequestId() +
                "] State: " + request.getStatusString() + ". Execution time: " +
                request.getElapsedTime() + " ms.");
        return isSuccess;
    }

}
