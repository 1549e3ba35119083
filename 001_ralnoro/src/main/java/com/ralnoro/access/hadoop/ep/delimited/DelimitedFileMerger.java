package com.ralnoro.access.hadoop.ep.delimited;

import com.ralnoro.access.hadoop.ep.client.HdfsMergeOutputInterface;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.MapperException;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobStatus;
import org.apache.log4j.Logger;

/**
 * Implementation for the merging of Metadata and Data files that were generated as output from
 * the EP in delimited format.  The "sasmeta*" files are merged into a single output metadata file
 * and the "*.dlv" files are combined into a single output data file.
 *
 */
public class DelimitedFileMerger implements HdfsMergeOutputInterface {

	  /**
	   * Config keys read from the JobConf to name the merged data and metadata files.
	   */
	  private static Logger 	logger = Logger.getLogger(DelimitedFileMerger.class);
	  public static final String OUTPUT_FILE_NAME = "OUTPUT_FILE_NAME";
	  public static final String OUTPUT_METADATA_FILE_NAME = "OUTPUT_METADATA_FILE_NAME";
	  
	/**
	 * Default constructor does nothing special
	 */
	public DelimitedFileMerger() {
		
	}

	/**
	 *  Method to handle the job of merging/combining both the metadata and data file records
	 *  into fully formed records
	 * @throws MapperException 
	 */
	public int mergeOutput(JobConf jobConf) throws MapperException {
				
		/*
		 * set defaults
		 */
		int state = JobStatus.SUCCEEDED;
	
	
		// Metadata goes first; a FAILED result stops before any data file is touched.
		try{
			
			/*
			 * merge the metadata files
			 */
			state = mergeMetadata(jobConf);
			if( state== JobStatus.FAILED ){
				return state;
			}
			
			/*
			 * For the data files, we can only run if both a directory and file name that specifies exactly one file
			 */
			String outputDir		= FileOutputFormat.getOutputPath(jobConf).toString();
			String outputFileName 	= jobConf.get(OUTPUT_FILE_NAME);
			
			// With no data file name set, only the metadata merge takes effect and the result is
			// returned as is.
			if( outputDir==null || outputDir.length()==0 || outputFileName==null || outputFileName.length()==0 ){
			
				/*
				 * Don't take any action if there is no directory and file name 
				 */
				if( logger.isInfoEnabled())
					logger.info(MapperUtil.getResourceBundle(jobConf).getString("mapper.configure.no.file.merge.txt"));
			
				return state;
			}
			
			
			/*
			 * create variables to manage the output data file
			 */
			int filesProcessed = 0;
			Path path = null;
			byte[]	buffer		= null;
			FSDataInputStream in = null;
			FSDataOutputStream out = null;
			long totalBytesRead = 0;
			Path outputDataDirPath = null;
			Path outputDataFilePath= null;
			
			try {
				
				/*
				 * if we get here, initialize the output data variables and state before trying to write the data file
				 */
				state = JobStatus.FAILED;
				
				outputDataDirPath		= new Path(outputDir);
				outputDataFilePath		= new Path(outputDir + "/" + outputFileName);
				
				FileSystem fs = outputDataDirPath.getFileSystem(jobConf);
								
				if( logger.isDebugEnabled())
					logger.debug("writeDataOutputFile(): Combining files in " + outputDataDirPath + " to output file " + outputDataFilePath + ".....");
	
				// The listing is taken before the output file is made, so the new file is not in
				// it.
				FileStatus[] inputFiles = fs.listStatus(outputDataDirPath);
		
				// true overwrites an existing output file of that name.
				out = fs.create(outputDataFilePath, true);
				
				for(int i = 0; i < inputFiles.length; i++)
				{
					if( !inputFiles[i].isDir()){
						path = inputFiles[i].getPath();
						
						// Only ".dlv" files are joined, in the order the listing returns them;
						// other files are left in place.
						if( path != null && path.getName().endsWith(".dlv") )
						{
							try {
								
								if( logger.isDebugEnabled())
									logger.debug("writeDataOutputFile(): now processing file " + path.getName() + " .....");
								
								/*
								 * create input stream for this file
								 */
								in = fs.open(path);
								// Copies in 1 KB pieces until read returns 0 or less.
								buffer = new byte[1024];
								int bytesRead = 0;
								
								while ((bytesRead = in.read(buffer)) > 0) {
		
									out.write(buffer, 0, bytesRead);
									totalBytesRead += bytesRead;
								}
								
								filesProcessed++;
								
							} finally{						
								try{
									if( in!=null ) in.close();
								} catch (IOException e) {
									String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("client.io.close.error.fmt.txt"),"InputStream");
									logger.error(msgDetail);
								}		
	
							}
							
							/*
							 * now all the data has been read... remove the temp file created by the mapper job
							 */
							fs.delete(path, true);
						}
					}
				}
	
				// The total counts bytes copied from all ".dlv" files.
				if( logger.isDebugEnabled())
					logger.debug("writeMetadataOutputFile(): Number of bytes written to " + outputDataFilePath.getName() + ": " + totalBytesRead);
			}
			/*
			 * in a finally block so that the output stream is always closed
			 */
			finally{
				try{
					if( out!=null ) out.close();
				} catch (IOException e) {
					logger.error("writeDataOutputFile(): Could not close OutputStream to output data file " + outputDataFilePath);
				}		
			}		
			
			state = JobStatus.SUCCEEDED;
			if( logger.isDebugEnabled())
				logger.debug("writeDataOutputFile(): Successfully merged " + filesProcessed + " files into " + outputDataFilePath);
			
		} catch (IOException e) {

			throw new MapperException(MapperUtil.getResourceBundle(jobConf).getString("client.merge.output.files.error.txt"), e);
		}

		/*
		 * If nothing has gone wrong, then return SUCCESS
		 */
		return state;

	}

	/**
	 * Private method to merge the metadata output files into a single output metadata file
	 * 
	 * @param jobConf the JobConf object
	 * @return JobStatus state of the operation so far
	 * @throws MapperException
	 */
	private int mergeMetadata(JobConf jobConf) throws MapperException {
		
		
		int state = JobStatus.SUCCEEDED;
		
		/*
		 * For the metadata files, we can only run if both a directory and a file name that specifies exactly one file were specified
		 */

		String outputMetadataDir 		= jobConf.get(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm());
		
		// The metadata directory is required; its absence fails the whole merge, not just this
		// step.
		if( outputMetadataDir == null || outputMetadataDir.length() ==0 ){
		
			/*
			 * This directory name is absolutely required to exist definitely by now
			 */
			throw new MapperException(MapperUtil.getResourceBundle(jobConf).getString("writer.no.output.metadata.dir.error.txt") );
			
		}
		
		String outputMetadataFileName	= jobConf.get(OUTPUT_METADATA_FILE_NAME);
	 	
		/*
		 * The files in the output directory meet this pattern:  sasmeta*
		 */
		if( outputMetadataFileName == null || outputMetadataFileName.length() ==0 ){
			
			/*
			 * Just return without doing anything
			 */
			if( logger.isInfoEnabled())
				logger.info(MapperUtil.getResourceBundle(jobConf).getString("mapper.configure.no.metadata.file.merge.txt"));
			
			return state;
		}
		
		/*
		 * create variables to manage the output metadata file
		 */
		int filesProcessed = 0;
		Path path = null;
		byte[] buffer = null;
		FSDataInputStream in = null;
		FSDataOutputStream out = null;

		try {
			state = JobStatus.FAILED;
			
			Path outputMetadataDirPath 		= new Path(outputMetadataDir);
			Path outputMetadataFilePath		= new Path(outputMetadataDir + "/" + outputMetadataFileName);

			if( logger.isDebugEnabled())
				logger.debug("writeMetadataOutputFile(): Merging files in " + outputMetadataDirPath + " to output metadata file " + outputMetadataFilePath + ".....");

			FileSystem fs = outputMetadataDirPath.getFileSystem(jobConf);
			FileStatus[] inputFiles = fs.listStatus(outputMetadataDirPath);
			boolean fileCreated = false;
			long totalBytesRead = 0;
			
			for(int i = 0; i < inputFiles.length; i++)
			{
				if( !inputFiles[i].isDir()){
					path = inputFiles[i].getPath();
					
					if( path != null && path.getName().startsWith("sasmeta") )
					{
						/*
						 * only create the output file once and then only if we have something to read from some input file
						 */
						if( !fileCreated ){
							
							try{
								if( logger.isDebugEnabled())
									logger.debug("writeMetadataOutputFile(): Creating file " + outputMetadataFilePath.getName());
								
								
								// Output is created on the first match only, so with no match no
								// metadata file is made.
								out = fs.create(outputMetadataFilePath, true);
								
								in = fs.open(path);
								buffer = new byte[1024];
								int bytesRead = 0;
								
								while ((bytesRead = in.read(buffer)) > 0) {
				
									out.write(buffer, 0, bytesRead);
									totalBytesRead += bytesRead;
								}
								
								/*
								 * Only do this logic once, the first time we have data to read and write to file
								 */
								fileCreated = true;

							} finally {

								/*
								 * close the input stream first because it is finished at this point
								 */
								try {
									if (in != null)
										in.close();
								} catch (IOException e) {
									logger.error("writeMetadataOutputFile(): Could not close InputStream to file " + path);
								}
	
								/*
								 * close the output stream second
								 */
								try {
									if (out != null)
										out.close();
								} catch (IOException e) {
									logger.error("writeMetadataOutputFile(): Could not close OutputStream to " + outputMetadataFilePath);
								}
							}
						}
						
						if( logger.isDebugEnabled())
							logger.debug("writeMetadataOutputFile(): Number of bytes written to " + outputMetadataFilePath.getName() + ": " + totalBytesRead);
						
						// Every matching file is deleted, copied or not, and counted in
						// filesProcessed.
						fs.delete(path, true);
						filesProcessed++;
					}
				}
			}

			state = JobStatus.SUCCEEDED;
			if( logger.isDebugEnabled())
				logger.debug("writeMetadataOutputFile(): Successfully cleaned up " + filesProcessed + " files and created file " + outputMetadataFilePath);
		
		} catch (IOException e) {

				throw new MapperException(MapperUtil.getResourceBundle(jobConf).getString("client.cleanup.output.metadata.files.error.txt"), e);
			}
		
			/*
			 * If nothing has gone wrong, then return SUCCESS
			 */
			return state;
	
		
	}



}
