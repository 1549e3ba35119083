package com.ralnoro.access.hadoop.ep.custom;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.SpecialCharFileNameFilter;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.superreader.SplitDistributor;
import com.ralnoro.hadoop.ep.superreader.SuperReader;
import com.ralnoro.hadoop.ep.superreader.in.CustomSequenceInputFormat;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.InvalidInputException;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.security.TokenCache;

/**
 * 
 * This input format handles sequence file input using custom user input format.
 * 
 */
public class CustomSequenceFileInputFormat extends SequenceFileInputFormat<Writable, Writable> 
{

	/**
	 * Locale used to pick the language of the error messages in listStatus;
	 * getSplitsFromUserInputFormat replaces these values from the job configuration.
	 */
	private String country = "US";
	private String language = "en";

	// Skips hidden files (names starting with "_" or ".")
	private static final PathFilter hiddenFileFilter = new PathFilter()
			{
		// Excluding names that start with "_" or "." keeps marker and hidden files out of the
		// input list.
		@Override
		public boolean accept(Path p)
		{
			String name = p.getName();
			return !name.startsWith("_") && !name.startsWith(".");
		}  
			};


			@Override
			public InputSplit[] getSplits(JobConf jobConf, int numSplits) throws IOException 
			{
				// Augment jobconf with configuration properties
				EpConfiguration.augment(jobConf);

				// Get splits from user input format
				InputSplit[] splits = getSplitsFromUserInputFormat(jobConf, numSplits);

				// Group input splits into efficient distribution
				return SplitDistributor.getDistribution(jobConf, splits);
			}

			@Override
			public RecordReader<Writable, Writable> getRecordReader(InputSplit inputSplit, JobConf jobConf, Reporter reporter) throws IOException 
			{

				if (SuperReader.isEnabled(jobConf))
				{
					return new SuperReader<Writable, Writable>(jobConf, (FileSplit) inputSplit, reporter, CustomSequenceInputFormat.class.getName());
				}
				else
				{
					// Create user input format
					SequenceFileInputFormat<Writable, Writable> userInputFormat = (SequenceFileInputFormat<Writable, Writable>) CustomFileUtils.createUserInputFormat(jobConf);

					// Create user reader
					RecordReader<Writable, Writable> userReader = userInputFormat.getRecordReader(inputSplit, jobConf, reporter);

					// Create EP reader
					CustomSequenceFileRecordReader customSeqFileRecordReader = new CustomSequenceFileRecordReader(jobConf, reporter);

					// Wrap user reader in EP reader
					customSeqFileRecordReader.setRecordReader(userReader);

					return customSeqFileRecordReader;
				}

			}

			/**
			 * In recursive mode, splits come from this class's own listStatus via the superclass
			 * rather than from the user format.
			 */
			private InputSplit[] getSplitsFromUserInputFormat(JobConf jobConf, int numSplits) throws IOException 
			{
				// Create user input format
				SequenceFileInputFormat<Writable, Writable> userInputFormat = (SequenceFileInputFormat<Writable, Writable>) CustomFileUtils.createUserInputFormat(jobConf);

				// Get country and language info
				language = jobConf.get(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm());
				country = jobConf.get(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm());

				// Differentiate recursive and non-recursive
				boolean isRecursive = jobConf.getBoolean("mapred.input.dir.recursive", false);
				if(!isRecursive)
				{
					// Pass jobConf straight to user input format
					return userInputFormat.getSplits(jobConf, numSplits);
				}
				else
				{
					// Optionally filter out file names with special characters
					if(jobConf.getBoolean(InputParms.SAS_EP_APPLY_SPECIAL_CHARACTER_FILTER.getConfigParm(), false))
					{
						// The filter is registered on the job, so listStatus picks it up through
						// getInputPathFilter.
						setInputPathFilter(jobConf, SpecialCharFileNameFilter.class);
					}

					// Splits are built from the files collected recursively by listStatus()
					InputSplit[] splits = super.getSplits(jobConf, numSplits);
					return splits;     
				}
			}

			/**
			 * Returns a list of the Files [NOT directories] from the specified path,
			 * skipping hidden files and applying the job's input path filter.
			 */
			public FileStatus[] listStatus(JobConf job) throws IOException {
				Path[] dirs = getInputPaths(job);
				if (dirs.length == 0) {
					String msg = MessageFormat
							.format(
									MapperUtil
									.getResourceBundle(country, language)
									.getString(
											"reader.no.input.path.specified.in.job.configuration.txt"),
											(Object[]) null);
					throw new IOException(msg);
				}
				// Delegation tokens are obtained for every input path's namenode before any file
				// system access.
				TokenCache.obtainTokensForNamenodes(job.getCredentials(), dirs, job);
				boolean isRecursive = job.getBoolean("mapred.input.dir.recursive",
						false);

				List<FileStatus> result = new ArrayList<FileStatus>();
				List<IOException> errors = new ArrayList<IOException>();


				// Combine the hidden file filter with the job's filter
				List<PathFilter> filters = new ArrayList<PathFilter>();
				filters.add(hiddenFileFilter);
				PathFilter jobFilter = getInputPathFilter(job);
				if (jobFilter != null) {
					filters.add(jobFilter);
				}
				// A path is kept only if it passes both the hidden-file filter and any job filter.
				PathFilter inputFilter = new MultiPathFilter(filters);

				for (Path p : dirs) {
					FileSystem fs = p.getFileSystem(job);
					// The filter applies to glob matches as well as to directory children, so a
					// hidden top-level match is also dropped.
					FileStatus[] matches = fs.globStatus(p, inputFilter);
					// Errors from all input paths are collected and thrown together, so one bad
					// path does not hide the others.
					if (matches == null) {
						String msg = MessageFormat.format(MapperUtil
								.getResourceBundle(country, language).getString(
								"reader.input.path.does.not.exist.txt"), p);
						errors.add(new IOException(msg));
					} else if (matches.length == 0) {
						String msg = MessageFormat
								.format(
										MapperUtil
										.getResourceBundle(country, language)
										.getString(
												"reader.input.pattern.does.not.matches.any.file"),
												p);
						errors.add(new IOException(msg));
					} else {
						for (FileStatus globStat : matches) {
							if (globStat.isDir()) {
								for (FileStatus stat : fs.listStatus(globStat.getPath(),
										inputFilter)) {
									// Outside recursive mode, subdirectories are added as entries
									// themselves, not expanded.
									if (isRecursive && stat.isDir()) {
										addInputPathRecursively(result, fs, stat.getPath(),
												inputFilter);
									} else {
										result.add(stat);
									}
								}
							} else {
								result.add(globStat);
							}
						}
					}
				}

				if (!errors.isEmpty()) {
					throw new InvalidInputException(errors);
				}
				return result.toArray(new FileStatus[result.size()]);
			}

			public void addInputPathRecursively(List<FileStatus> result, FileSystem fs,
					Path path, PathFilter inputFilter) throws IOException {
				for (FileStatus stat : fs.listStatus(path, inputFilter)) {
					if (stat.isDir()) {
						// Descends to any depth; every non-directory that passes the filter is
						// added.
						addInputPathRecursively(result, fs, stat.getPath(), inputFilter);
					} else {
						result.add(stat);
					}
				}
			}

			/**
			 * Proxy PathFilter that accepts a path only if all filters given in the
			 * constructor do. Used by listStatus() to apply the built-in
			 * hiddenFileFilter together with a user provided one (if any).
			 */
			private static class MultiPathFilter implements PathFilter 
			{
				private List<PathFilter> filters;

				public MultiPathFilter(List<PathFilter> filters) 
				{
					this.filters = filters;
				}

				@Override
				public boolean accept(Path path) 
				{
					// An empty filter list accepts every path.
					for (PathFilter filter : filters) 
					{
						if (!filter.accept(path)) 
						{
							return false;
						}
					}
					return true;
				}
			}
}
