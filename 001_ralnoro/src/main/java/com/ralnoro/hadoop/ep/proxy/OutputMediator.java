/*
 * Runs the output side of a task: initialize starts one OutputMediatorThread per configured output
 * thread, each with its own ThreadInfo added to the task context's output vector. run then blocks
 * until all of them end and marks the task failed if any ThreadInfo reports FAILED. setTaskContext
 * and setCallBack must come before initialize, which reads the thread count and hands the client
 * to every thread; close only records that it was called.
 */
package com.ralnoro.hadoop.ep.proxy;

import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.ThreadInfo;
import com.ralnoro.hadoop.ep.output.OutputInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class OutputMediator extends OutputInterface
{
  private static final Logger logger = Logger.getLogger(OutputMediator.class);
  private ThreadPoolExecutor outMediatorExecutor;
  private int outMediatorThreads;
  private OutputMediatorThread[] _OUT_MEDIATOR_THREADS;
  /**
   * Counts tasks handed to the executor, lowered by the number of queued tasks removed in
   * drainWriterExecutor; it is read only by that method's log message.
   */
  private int activeOutMediatorCount;
  private volatile boolean isClosed = false;

  private Client client;
  private Object collector;

  public void setTaskContext(TaskContext taskCtxt)
  {
    this.taskContext = taskCtxt;
  }

  public void setCallBack(Client cli)
  {
    client = cli;
  }

  public synchronized void initialize()
  {
    try
    {
      outMediatorThreads = taskContext.getOutputThreads();
      // outMediatorThreads parameter cannot be <= 0
      if (outMediatorThreads <= 0)
        outMediatorThreads = 1;

      LinkedBlockingQueue<Runnable> _THREAD_POOL = new LinkedBlockingQueue<Runnable>();
      // Core and maximum size are equal and the queue is unbounded, so each of the n tasks
      // submitted below starts on its own pool thread.
      outMediatorExecutor = new ThreadPoolExecutor(outMediatorThreads, outMediatorThreads, Integer.MAX_VALUE, TimeUnit.SECONDS, _THREAD_POOL);

      _OUT_MEDIATOR_THREADS = new OutputMediatorThread[outMediatorThreads];

      for (int i = 0; i < outMediatorThreads; i++)
      {
        activeOutMediatorCount ++;
        ThreadInfo threadInfo = new ThreadInfo();
        threadInfo.setName("OUTMEDIATOR-T" + i);
        threadInfo.setId(i);
        taskContext.addToOutputThreadInfoVector(threadInfo);
        _OUT_MEDIATOR_THREADS[i] = new OutputMediatorThread(taskContext, client, threadInfo);
        // Passes the collector stored by any earlier setCollector call, or null if none was set.
        _OUT_MEDIATOR_THREADS[i].setCollector(collector);
        outMediatorExecutor.execute(_OUT_MEDIATOR_THREADS[i]);
      }
    }
    catch (Exception e)
    {
      // A failure while starting threads sends signal 3 to the task context and removes tasks
      // still waiting in the queue; threads already running are left to finish.
      drainWriterExecutor((short) 3);
    }
  }

  public void run()
  {
    try
    {
      waitForCompletion();
    }
    catch (Exception e)
    {
      drainWriterExecutor((short) 3);
    }
  }

  private void waitForCompletion()
  {
    // If any output thread failed, the whole task is marked as failed.
    outMediatorExecutor.shutdown();
    try
    {
      outMediatorExecutor.awaitTermination(Integer.MAX_VALUE, TimeUnit.HOURS);
      outMediatorExecutor = null;
    }
    catch (InterruptedException e)
    {
    }
    finally
    {
      // Runs even if the wait is interrupted, so the check uses each thread's status at that
      // moment; the first FAILED entry ends the scan.
      Vector<ThreadInfo> threadInfoV = taskContext.getOutputThreadInfoVector();
      Iterator<ThreadInfo> it = threadInfoV.iterator();
      while (it.hasNext())
      {
        ThreadInfo ti = it.next();
        if (ti.getStatus() == ThreadInfo.FAILED)
        {
          taskContext.setFailed(true);
          break;
        }
      }
    }
  }

  private void drainWriterExecutor(short signal)
  {
    taskContext.signalFailureType(signal);

    // Output writers are not closed and failed output files are not cleaned in this method

    if (outMediatorExecutor != null && outMediatorExecutor.getQueue().size() > 0)
    {
      ArrayList<Runnable> remainingThreads = new ArrayList<Runnable>();
      int number = outMediatorExecutor.getQueue().drainTo(remainingThreads);
      activeOutMediatorCount -= number;
      logger.error("Drained " + "[" + number + "] " + "OutputMediator thread(s) from the executor's queue." + " Remaining active threads is " + activeOutMediatorCount);
    }
  }

  /**
   * Called before initialize, the collector is kept and handed to the threads initialize creates.
   */
  public synchronized void setCollector(Object theCollector)
  {
    collector = theCollector;
    // Before initialize, outMediatorThreads is 0, so the loop is skipped and only the field is
    // kept; afterwards every created thread is updated.
    for (int i = 0; i < outMediatorThreads; i++)
    {
      _OUT_MEDIATOR_THREADS[i].setCollector(theCollector);
    }
  }

  public MetadataInfo getOutputMetadataInfo() throws IOException
  {
    return taskContext.getOutputMetadataInfo();
  }

  @Override
  public void close()
  {
    // Guard against repeated calls
    synchronized (this)
    {
      if (!isClosed)
      {
        isClosed = true;
      }
    }
  }
}
