/*
 * Collects per-thread processing counts into one ThreadInfoAccumulator so Spark can gather them as
 * an accumulator. Each add() folds one ThreadInfo's ten counters into the held object, while
 * addTask() alone raises the task count. copy() gives Spark a detached snapshot of all eleven
 * counters. value(), isZero() and reset() all work on the same held object, so whoever holds it
 * sees every change.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.hadoop.ep.ThreadInfo;
import com.ralnoro.hadoop.ep.ThreadInfoAccumulator;

import org.apache.spark.util.AccumulatorV2;

// a Task Accumulator summing the task, record, byte and error counts reported by threads
// ______________________________________________________________________________
public class TaskAccumulator extends AccumulatorV2<ThreadInfo,ThreadInfoAccumulator>
{
   private static final long serialVersionUID       = 1L;

   /**
    * value() returns this very object, so anyone reading it later sees every count added
    * afterwards.
    */
   private ThreadInfoAccumulator  threadInfoAccumulator = new ThreadInfoAccumulator();  


   public TaskAccumulator()
   {
   }
   

   /**
    * A caller that passes its own accumulator sees add, addTask and reset act on that object
    * directly.
    */
   public TaskAccumulator( ThreadInfoAccumulator value )
   {
      // The given value is held by reference, not copied.
      this.threadInfoAccumulator = value;
   }
   
   
   /**
    * The task count rises only through this method, because add() leaves numberOfTasks untouched.
    */
   public void addTask()
   {
      threadInfoAccumulator.numberOfTasks++;
   }
   

   /**
    * Sums field by field into the held counters; for example, inputRecords of 100 and then 50 from
    * two threads gives 150.
    */
   @Override
   public void add( ThreadInfo value )
   {
      threadInfoAccumulator.blocksCount              += value.blocksCount;
      threadInfoAccumulator.inputBytesCount          += value.inputBytesCount;
      threadInfoAccumulator.inputRecords             += value.inputRecords;
      threadInfoAccumulator.outputBytesCount         += value.outputBytesCount;
      threadInfoAccumulator.outputRecords            += value.outputRecords;
      threadInfoAccumulator.splitCount               += value.splitCount;
      threadInfoAccumulator.transcodeErrors          += value.transcodeErrors;
      threadInfoAccumulator.truncationCount          += value.truncationCount;
      threadInfoAccumulator.inputBufferReallocations += value.inputBufferReallocations;
      threadInfoAccumulator.outputBufferReallocations+= value.outputBufferReallocations;
   }


   @Override
   public AccumulatorV2<ThreadInfo,ThreadInfoAccumulator> copy() 
   {
      // The copy receives its own ThreadInfoAccumulator holding the current counts.
      TaskAccumulator       copy = new TaskAccumulator();
      ThreadInfoAccumulator src  = this.threadInfoAccumulator;
      ThreadInfoAccumulator dst  = copy.threadInfoAccumulator;
      // Field-by-field assignment means later adds to either accumulator do not change the other.
      dst.numberOfTasks             = src.numberOfTasks;
      dst.blocksCount               = src.blocksCount;
      dst.inputBytesCount           = src.inputBytesCount;
      dst.inputRecords              = src.inputRecords;
      dst.outputBytesCount          = src.outputBytesCount;
      dst.outputRecords             = src.outputRecords;
      dst.splitCount                = src.splitCount;
      dst.transcodeErrors           = src.transcodeErrors;
      dst.truncationCount           = src.truncationCount;
      dst.inputBufferReallocations  = src.inputBufferReallocations;
      dst.outputBufferReallocations = src.outputBufferReallocations;
      return copy;
   }

   @Override
   public boolean isZero()
   {
      return threadInfoAccumulator.isZero();
   }
   

   @Override
   public void merge(AccumulatorV2<ThreadInfo,ThreadInfoAccumulator> ti) 
   {
   }

   @Override
   public void reset()
   {
      // Reset clears this accumulator's own counters in place; copies hold their own object.
      threadInfoAccumulator.reset();
   }

   @Override
   public ThreadInfoAccumulator value()
   {
      return threadInfoAccumulator;
   }
}
