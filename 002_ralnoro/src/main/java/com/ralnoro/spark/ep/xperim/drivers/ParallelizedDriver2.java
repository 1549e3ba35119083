/*
 * Runs a SAS partition function over a small parallelized list and saves the resulting rows as a
 * Hive table. The SAS context is built from the first argument and its task context gets its trace
 * level and input metadata path before the partition function is created from it. Each input
 * element lands in its own partition, so the function runs once per element, and the rows it
 * yields become a Dataset through the same context.
 */
package com.ralnoro.spark.ep.xperim.drivers;

import com.ralnoro.spark.ep.SASContext;
import com.ralnoro.spark.ep.SASContextBuilder;
import com.ralnoro.spark.ep.drivers.AbstractDriver;
import com.ralnoro.spark.ep.functions.ParallelizePartitionFunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

public class ParallelizedDriver2 extends AbstractDriver{
		
		private static Logger logger = Logger.getLogger(ParallelizedDriver2.class);
		
		public ParallelizedDriver2(String[] args) {
			super(args);
		}
		
		@SuppressWarnings("resource")
		@Override
		public void drive() throws IOException {
			String[] args = getArgs();
			SparkSession sparkSession = getSparkSession();
			SparkContext sc = getSparkContext();
			
			// The first program argument is passed to the context builder, so at least one
			// argument is required or this line throws.
			SASContext sasCtxt = SASContextBuilder.createSASContext(sparkSession, args[0], false);
			
			sasCtxt.getTaskContext().setTraceLevel((short) 0);

			
			sasCtxt.getTaskContext().setInputMetadataFileName("/user/analyst/meta/cars.sashdmd");
			
			
			JavaSparkContext jc = JavaSparkContext.fromSparkContext(sc);
			
			List<String> l = new ArrayList<String>();
			l.add("A");
			l.add("B");
			l.add("C");
			l.add("D");
			// Using the list size as the slice count gives 4 partitions for 4 elements, one letter
			// per partition.
			JavaRDD<String> rdd = jc.parallelize(l, l.size());
			
			ParallelizePartitionFunction f = sasCtxt.createParallelizePartitionFunction();
			
			JavaRDD<Row> result = rdd.mapPartitions(f);
			// The context turns the row RDD into a Dataset before it can be written.
			Dataset<Row> rds = sasCtxt.createDataset(result);
			// Saves into default.sparkout.
			rds.write().saveAsTable("default.sparkout");
			logger.info("========================================== THIS IS THE END ===================================================");
			
			stop();
		}

		@SuppressWarnings("resource")
		public static void main(String[] args) throws Exception {
			
			ParallelizedDriver2 driver = new ParallelizedDriver2(args);
			driver.drive();
			
		}
	}
