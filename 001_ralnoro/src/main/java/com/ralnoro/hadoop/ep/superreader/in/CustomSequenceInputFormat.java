package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.SpecialCharFileNameFilter;
import com.ralnoro.access.hadoop.ep.custom.CustomFileUtils;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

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

public class CustomSequenceInputFormat extends SequenceFileInputFormat<Writable,Writable>
{
	private String country ="US";
	private String language ="en";

	@Override
	public InputSplit[] getSplits(JobConf jobConf, int numSplits) throws IOException {
		return getSplitsFromUserInputFormat(jobConf, numSplits);
	}

	public RecordReader<Writable, Writable> getRecordReader(
			InputSplit inputSplit, JobConf jobConf, Reporter reporter) throws IOException {
		SequenceFileInputFormat<Writable,Writable> userInputFormat= (SequenceFileInputFormat<Writable,Writable>)CustomFileUtils.createUserInputFormat(jobConf);
		RecordReader<Writable, Writable> userReader = userInputFormat.getRecordReader(inputSplit, jobConf, reporter);
		CustomSequenceReader superCustomReader = new CustomSequenceReader( jobConf, (FileSplit) inputSplit,reporter);
		superCustomReader.setUserRecordReader(userReader);
		return superCustomReader;
	}
	private InputSplit[] getSplitsFromUserInputFormat(JobConf jobConf, int numSplits) throws IOException {
		Object objectFormat = CustomFileUtils.createUserInputFormat(jobConf);
		SequenceFileInputFormat<Writable, Writable> userInputFormat= (SequenceFileInputFormat<Writable, Writable>) objectFormat;
		language = jobConf.get(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm());
		country = jobConf.get(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm());
		InputSplit[] inputSplits=null;
		boolean isRecursive = jobConf.getBoolean("mapred.input.dir.recursive", false);
		if (!isRecursive) {
			inputSplits = userInputFormat.getSplits(jobConf, numSplits);
		} else {
			if (jobConf.getBoolean(InputParms.SAS_EP_APPLY_SPECIAL_CHARACTER_FILTER.getConfigParm(), false)) {
				setInputPathFilter(jobConf, SpecialCharFileNameFilter.class);
			}
			inputSplits = super.getSplits(jobConf, numSplits);
		}
		return inputSplits;
	}
	public FileStatus[] listStatus(JobConf jobConf) throws IOException {
		Path[] directories = getInputPaths(jobConf);
		if (directories.length == 0) {
			String msg =MessageFormat.format( MapperUtil.getResourceBundle(country, language).getString("reader.no.input.path.specified.in.job.configuration.txt"),(Object[])null);
			throw new IOException(msg);
		}
		TokenCache.obtainTokensForNamenodes(jobConf.getCredentials(), directories, jobConf);
		boolean isRecursive = jobConf.getBoolean("mapred.input.dir.recursive", false);
		List<FileStatus> filesStatus = new ArrayList();
		List<IOException> errorList = new ArrayList();
		List<PathFilter> filters = new ArrayList();
		filters.add(hiddenFileFilter);
		PathFilter jobFilter = getInputPathFilter(jobConf);
		if (jobFilter != null) {
			filters.add(jobFilter);
		}
		PathFilter inputFilter = new MultiPathFilter(filters);
		for(Path thePath : directories) {
			FileSystem fs = thePath.getFileSystem(jobConf);
			FileStatus[] matches = fs.globStatus(thePath, inputFilter);
			if (matches == null) {
				String msg = MessageFormat.format( MapperUtil.getResourceBundle(country, language).getString("reader.input.path.does.not.exist.txt"),thePath);
				errorList.add(new IOException(msg));
			} else if (matches.length == 0) {
				String msg =MessageFormat.format( MapperUtil.getResourceBundle(country, language).getString("reader.input.pattern.does.not.matches.any.file"),thePath);
				errorList.add(new IOException(msg));
			} else {
				for(FileStatus globStat : matches) {
					if (globStat.isDir()) {
						for(FileStatus stat : fs.listStatus(globStat.getPath(), inputFilter)) {
							if (isRecursive && stat.isDir()) {
								addInputPathRecursively(filesStatus, fs, stat.getPath(), inputFilter);
							} else {
								filesStatus.add(stat);
							}
						}
					} else {
						filesStatus.add(globStat);
					}
				}
			}
		}
		if (!errorList.isEmpty()) {
			throw new InvalidInputException(errorList);
		} else {
			return filesStatus.toArray(new FileStatus[filesStatus.size()]);
		}
	}
	public void addInputPathRecursively(List<FileStatus> filesStatus, FileSystem fs, Path path, PathFilter inputFilter) throws IOException {
		for(FileStatus stat : fs.listStatus(path, inputFilter)) {
			if (stat.isDir()) {
				addInputPathRecursively(filesStatus, fs, stat.getPath(), inputFilter);
			} else {
				filesStatus.add(stat);
			}
		}
	}

	private static final PathFilter hiddenFileFilter = new PathFilter() {
		public boolean accept(Path p) {
			String name = p.getName();
			return !name.startsWith("_") && !name.startsWith(".");
		}
	};
	private static class MultiPathFilter implements PathFilter {
		private List<PathFilter> filters;
		public MultiPathFilter(List<PathFilter> filters) {
			this.filters = filters;
		}
		public boolean accept(Path path) {
			for (PathFilter filter : this.filters) {
				if (!filter.accept(path)) {
					return false;
				}
			}
			return true;
		}
	}
}
