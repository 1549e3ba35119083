package com.ralnoro.spark.ep.xperim.drivers;

import com.ralnoro.spark.ep.SASContext;
import com.ralnoro.spark.ep.SASContextBuilder;
import com.ralnoro.spark.ep.drivers.AbstractDriver;
import com.ralnoro.spark.ep.functions.DatasetToDatasetFunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;

/**
 * Experimental driver that reads HDFS files in several formats (text, binary, csv, orc, parquet)
 * and prints the schemas of the csv, orc and parquet data.
 */
public class HdfsFileDriver extends AbstractDriver {
	private static Logger logger = Logger.getLogger(HdfsFileDriver.class);

	public HdfsFileDriver(String[] args) {
		super(args);
	};

	@SuppressWarnings("resource")
	@Override
	public void drive() throws IOException {
		String[] args = getArgs();
		SparkSession sparkSession = getSparkSession();
		SparkContext sparkContext = sparkSession.sparkContext();
		
		
		JavaSparkContext jsc = JavaSparkContext.fromSparkContext(sparkContext);
		
		jsc.sequenceFile(null,null , null);
		
		Dataset<String> stream = sparkSession.read().textFile("/apps/hive/warehouse/cars");
		
		
		
		final SASContext sasContext = SASContextBuilder.createSASContext(sparkSession, args[1], false);
		sasContext.getTaskContext().setTraceLevel((short) 10);
		
		sparkContext.binaryRecords("/apps/hive/warehouse/cars", 10, sparkContext.hadoopConfiguration());
		
	
		
		List<StructField> fields = new ArrayList<StructField>();
		StructField field = DataTypes.createStructField("fieldName",
				DataTypes.createArrayType(DataTypes.BinaryType,true), true);
		fields.add(field);
		DataTypes.createStructType(fields);

		Dataset<Row> binaryDF=null;

		DatasetToDatasetFunction binfmf = sasContext.createDatasetToDatasetFunction(binaryDF);
		binaryDF.mapPartitions(binfmf, binfmf.getRowEncoder());
		
		
		Character c = new Character('\u0001');
		
		String value = String.valueOf(c);
		Dataset<Row> textDF = sparkSession.read().option("header", false).option("delimiter", value).csv("/user/analyst/data/cars");
		
		Dataset<Row> orcDF = sparkSession.read().orc("/apps/hive/warehouse/carsorc");

		Dataset<Row> prqtDF = sparkSession.read().parquet("/apps/hive/warehouse/carsprqt");
		prqtDF.printSchema();
		orcDF.printSchema();
		textDF.printSchema();
		
		jsc.close();
		stop();
	}

	public static void main(String[] args) throws Exception {

		HdfsFileDriver driver = new HdfsFileDriver(args);
		driver.drive();
	}
}
