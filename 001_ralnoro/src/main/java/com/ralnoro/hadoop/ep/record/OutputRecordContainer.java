/*
 * Writes batches of column values to a Hadoop SequenceFile, one record per batch, keyed by a
 * LongWritable record number and holding a RecordValue of packed bytes. Each constructor hands the
 * metadata file name to RecordContainer, stores the configuration through prepare, and then opens
 * the writer inside a doAs for the resolved user, putting an HDMD entry in the file header. flush
 * packs the values buffered in _COLUMN_METADATA_INFO_ARRAY, appends them, and empties the buffers
 * for the next batch. Calls must therefore go: construct, fill and flush batches, then close.
 */
package com.ralnoro.hadoop.ep.record;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.logging.AbstractLogger;
import com.ralnoro.hadoop.ep.logging.LoggerFactory;
import com.ralnoro.hadoop.ep.security.SecurityUtil;
import com.ralnoro.hadoop.ep.sequencefile.RecordValue;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.DefaultCodec;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * 
 * Writes packed records to a sequence file.
 *
 */
public class OutputRecordContainer extends RecordContainer
{	
	private static AbstractLogger logger = LoggerFactory.getLogger(OutputRecordContainer.class);
	
	/**
	 * Set by prepare before open runs, because getUserGroupInformation and the privileged action
	 * both read it.
	 */
	Configuration hdfsConfig;
	
	/**
	 * Created inside open and used by flush and close, so it exists once a constructor returns
	 * normally.
	 */
	private SequenceFile.Writer writer;
	
	private UserGroupInformation userGroupInformation;

	private String userName;
	
	/**
	 * The file is opened here, as userName (null: the current user), so the user must be given
	 * now; setUser afterwards does not change who owns the file.
	 */
	public OutputRecordContainer(Properties properties, Configuration config, SequenceFile.CompressionType compressionType, CompressionCodec codec,
			String userName) throws IOException 
	{
		super(config, properties.getProperty(InputParms.SAS_EP_INPUT_METADATA.getConfigParm()));
		
		String fileName = properties.getProperty(InputParms.SAS_EP_OUTPUT.getConfigParm());
		
		// The overwrite flag defaults to false when it is not set.
		boolean isOverwrite = MapperUtil.evaluateBooleanProperty(InputParms.SAS_EP_FORCE_OVERWRITE.getConfigParm(), false);
		
		// The user name must be stored before prepare, because open resolves the user from it.
		this.userName = userName;
		prepare(config, fileName, isOverwrite, compressionType, codec);
	}
	
	public OutputRecordContainer(Configuration config, String fileName, String metadataFileName, boolean isOverwrite, 
			SequenceFile.CompressionType compressionType, CompressionCodec codec, String userName) throws IOException 
	{
		super(config, metadataFileName);
		
		this.userName = userName;
		prepare(config, fileName, isOverwrite, compressionType, codec);
	}
	
	public void setUser(String userName) throws IOException
	{
		this.userName = userName;
		this.userGroupInformation =  SecurityUtil.getUserGroupInformation(hdfsConfig, userName);
	}
	
	/**
	 * Resolves the user lazily, so open() works with the user given to the constructor, the
	 * current user when it is null.
	 */
	public synchronized UserGroupInformation getUserGroupInformation() throws IOException
	{
		if(this.userGroupInformation == null)
		{
			this.userGroupInformation = SecurityUtil.getUserGroupInformation(hdfsConfig, userName);			
		}
		
		return this.userGroupInformation;
	}

	public synchronized boolean flush() throws IOException 
	{
		final String method = "flush";
		
		if(logger.isTrace)
		{
			logger.entry(method);
		}
		
		// Packs the values buffered for the current batch, and currentBatchSize tells the
		// serializer how many rows to take.
		byte[] packedBuffer = BytesSerializer.buildPackedBuffer(_COLUMN_METADATA_INFO_ARRAY, currentBatchSize);
		LongWritable key = new LongWritable();
		RecordValue value = new RecordValue();
		
		// Pre-increment, so each appended record gets a key one higher than the key of the
		// previous flush.
		key.set(++recordNumber);
		value.setBytes(packedBuffer);
		
		writer.append(key, value);
		// Resetting the count and clearing every column buffer must come after the append, so the
		// next batch starts empty and no row is written twice.
		currentBatchSize = 0;
		
		 // Clear the buffered column values for the next batch.
        for(int i = 0; i < _COLUMN_METADATA_INFO_ARRAY.length; i++)
        {
        	_COLUMN_METADATA_INFO_ARRAY[i].clearColumnSetArray();
        }
        
        if(logger.isTrace)
        {
        	logger.exit(method);
        }
		
		return true;
	}
	
	public synchronized void close() throws IOException 
	{
		final String method = "close";
		
		if(logger.isTrace)
		{
			logger.entry(method);
		}
		
		writer.close();
		
		if(logger.isTrace)
        {
        	logger.exit(method);
        }
	}
	
	private void prepare(Configuration config, String fileName, boolean isOverwrite,  SequenceFile.CompressionType compressionType, 
			CompressionCodec codec) throws IOException
	{
		hdfsConfig = config;
		
		open(fileName, isOverwrite, compressionType, codec);
	}
	
	private void open(final String fileName, final boolean isOverwrite, final SequenceFile.CompressionType compressionType, final CompressionCodec codec) throws IOException 
	{
		final String method = "open";
		
		if(logger.isTrace)
		{
			logger.entry(method);
		}
					
		try
		{
			 // Every filesystem call below runs as the resolved user, so the file is created and
			 // deleted with that user's identity.
			 getUserGroupInformation().doAs(new PrivilegedExceptionAction<Object>() {

				@Override
				public Object run() throws Exception 
				{
					Path filePath = new Path(fileName);
					FileSystem fileSystem = filePath.getFileSystem(hdfsConfig);
					SequenceFile.CompressionType _compressionType = compressionType;
					Object selectedCodec = codec;
					
					// An existing file is deleted, recursively, only when overwrite was requested.
					if(fileSystem.exists(filePath) && isOverwrite)
					{
						fileSystem.delete(filePath, true);
					}
					
					// SequenceFile header metadata is fixed when the writer is created, so the
					// HDMD entry must be built before createWriter.
					SequenceFile.Metadata metaObj = new SequenceFile.Metadata();
					Text name = new Text("HDMD");
					Text value = new Text(metadataInfo.getHdmdBytes());
					metaObj.set(name, value);

					// A null codec falls back to DefaultCodec and a null compression type falls
					// back to NONE, so createWriter always receives non-null values.
					if(codec == null)
					{
						selectedCodec = new DefaultCodec();
					}
					
					if(compressionType == null)
					{
						_compressionType = SequenceFile.CompressionType.NONE;
					}
					
					writer = SequenceFile.createWriter(fileSystem, hdfsConfig, filePath, LongWritable.class, 
								RecordValue.class, _compressionType, (CompressionCodec)selectedCodec, null, metaObj);
					
					return null;
				}} );
		}
		catch (InterruptedException e)
		{
			// An interrupted doAs is rethrown as IOException, so callers handle a single checked
			// exception type.
			throw new IOException(e);
		}
		
		if(logger.isTrace)
        {
        	logger.exit(method);
        }
	}
	
}
