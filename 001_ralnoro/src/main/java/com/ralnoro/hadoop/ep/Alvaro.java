package com.ralnoro.hadoop.ep;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import org.apache.log4j.Logger;

/**
 * This class is responsible for communicating to SAS EP and allow the execution 
 * to start. It acts as the Intercessor for the task.
 * 
 *
 */
public final class Alvaro extends Thread 
{	
	/**
	 * Named Alvaro but documented as the Intercessor thread; the name stays as is.
	 */
	private static final Logger logger = Logger.getLogger(Alvaro.class);	

	private final EPNativeInterface epNativeInterface;
	private final TaskContext taskCtxt;
	private Exception exception;
	/**
	 * Volatile so the thread that started this one sees the result after it finishes or while
	 * polling.
	 */
	private volatile boolean isSuccessful;

	
	/**
	 * Allocate an Intercessor task used for communicating with SAS EP
	 * 
	 * @param epNative - EP Embedded Process
	 * @param taskCtxt - EP task context
	 */
	protected Alvaro(EPNativeInterface epNative, TaskContext taskCtxt) 
	{
		this.epNativeInterface = epNative;
		this.taskCtxt = taskCtxt;
	}
	

	/**
	 * Check if the execution of the DS2 program was successful
	 * 
	 * @return boolean value to indicate the result of the execution
	 */
	public boolean isSuccessful()
	{
		return this.isSuccessful;
	}
	
	
	/**
	 * If the execution of the DS2 program failed then obtain 
	 * the reason of the failure
	 *   
	 * @return the Exception that cased the error
	 */
	public Exception getException()
	{
		return this.exception;
	}
	

	/**
	 * The main method run by the Intercessor task. It calls the 
	 * execute method.
	 * 
	 */
	@Override
	public void run() 
	{
		String msg; 
		msg = MapperUtil.getResourceBundle(EPNativeInterface.country, EPNativeInterface.language).getString("alvaro.request.protection.start.txt");
		logger.info(msg);
		try 
		{
			epNativeInterface.blessTheExecution(taskCtxt);
				
			isSuccessful = true;
		} 
		catch(Exception e) 
		{
			this.isSuccessful = false;
			this.exception    = e;
			// Failure type 9 marks a failure in the Intercessor thread; the meaning of the code is
			// left to TaskContext.
			taskCtxt.signalFailureType(Constants.SIGNAL_DS2_EXECUTION_FAILURE);
			msg = MapperUtil.getResourceBundle(EPNativeInterface.country, EPNativeInterface.language).getString("alvaro.report.task.failure.txt");
			logger.error(msg, e);
			// Outside Spark the failure is rethrown so the thread dies with it; under Spark only
			// the flag and exception carry it, and callers must check isSuccessful().
			if (taskCtxt.isSparkEP() != true)
			{
				throw new RuntimeException(msg, e);
			}		
			
		} 
	}
}
