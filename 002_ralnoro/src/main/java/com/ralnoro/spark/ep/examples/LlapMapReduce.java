/*
 * Driver for a MapReduce job that runs a Hive query through LLAP and writes the models from its
 * first two columns, grouped by make. run merges generic Hadoop options and stores the positional
 * arguments through doConf. It then sets a random query id, wires LlapArrowInputFormat with the
 * mapper and reducer, runs the job to completion and finally closes the LLAP query. The mapper
 * emits make/model pairs, and the reducer passes them through grouped by make.
 */
package com.ralnoro.spark.ep.examples;

import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.llap.LlapBaseInputFormat;
import org.apache.hadoop.hive.llap.Row;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.serializer.JavaSerialization;
import org.apache.hadoop.io.serializer.WritableSerialization;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class LlapMapReduce extends Configured implements Tool {

    public static class LlapMapper<V> implements Mapper<NullWritable, V, Text, Text> {
        @Override
        public void map(NullWritable nullWritable, V value, OutputCollector<Text, Text> outputCollector, Reporter reporter) throws IOException {

            // Each value is a Row whose columns 0 and 1 must hold Strings or the cast throws, so
            // the query's first two columns decide make and model.
            Row row = (Row) value;
            String make = (String) row.getValue(0);
            String model = (String) row.getValue(1);
            outputCollector.collect(new Text(make), new Text(model));
        }

        @Override
        public void close() throws IOException {
        }

        @Override
        public void configure(JobConf jobConf) {
        }
    }


    public static class LLapReducer implements Reducer<Text, Text, Text, Text> {

        @Override
        public void reduce(Text make, Iterator<Text> modelIterator, OutputCollector<Text, Text> outputCollector, Reporter reporter) throws IOException {

            // Writes every model under its make unchanged. The shuffle has already grouped and
            // sorted the keys, so within each of the four reducer outputs the lines cluster by
            // make.
            while (modelIterator.hasNext()) {
                Text model = modelIterator.next();
                outputCollector.collect(make, model);
            }

        }

        @Override
        public void close() throws IOException {
        }

        @Override
        public void configure(JobConf jobConf) {
        }
    }


    @Override
    public int run(String[] args) throws Exception {
        JobConf conf = new JobConf(getConf(), LlapMapReduce.class);

        // Moves generic options such as -D into conf. At least six positional arguments must
        // remain: database, query, zookeeper quorum, LLAP hosts, hs2url and output path; fewer
        // throws ArrayIndexOutOfBoundsException.
        args = new GenericOptionsParser(conf, args).getRemainingArgs();


        for(int i =0; i<args.length; i++) {
            System.out.println("ARG[" + i +"]=" + args[i]);

        }
        doConf(conf, args);
        // Random query ID, used as the LLAP handle id and closed after the job
        String queryId = UUID.randomUUID().toString();
        conf.set("com.hortonworks.hive.queryId", queryId);

        // setStrings replaces any configured list, with JavaSerialization listed before
        // WritableSerialization.
        conf.setStrings("io.serializations", new String[]{JavaSerialization.class.getName(), WritableSerialization.class.getName()});

        conf.setInputFormat(LlapArrowInputFormat.class);
        conf.setJarByClass(LlapMapReduce.class);
        conf.setMapperClass(LlapMapper.class);

        conf.setReducerClass(LLapReducer.class);
        conf.setMapOutputKeyClass(Text.class);
        conf.setMapOutputValueClass(Text.class);

        conf.setOutputKeyClass(Text.class);
        conf.setOutputValueClass(Text.class);
        conf.setNumReduceTasks(4);
        conf.setOutputFormat(TextOutputFormat.class);
        int status;
        // args[5] names the output directory; TextOutputFormat writes each pair as key, tab,
        // value.
        FileOutputFormat.setOutputPath(conf, new Path(args[5]));
        // runJob blocks until the job ends; success maps to exit status 0 and failure to 1.
        RunningJob running = JobClient.runJob(conf);
        status = running.isSuccessful() ? 0 : 1;
        // Closes what LlapBaseInputFormat holds for this handle id, the same id that getSplits
        // passed as llap.if.handleid.
        LlapBaseInputFormat.close(queryId);
        return status;
    }


    public static void doConf(JobConf conf, String[] args) {
        conf.set("com.hortonworks.hive.database", args[0]);
        conf.set("com.hortonworks.hive.query", args[1]);
        conf.set("hive.zookeeper.quorum", args[2]);
        conf.set("hive.llap.daemon.service.hosts", args[3]);
        conf.set("com.hortonworks.hive.hs2url", args[4]);

    }

    public static void main(String[] args) throws Exception {
        int exitCode = ToolRunner.run(new LlapMapReduce(), args);
        System.exit(exitCode);

    }


}
