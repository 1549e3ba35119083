/*
 * Wraps a user RecordReader and sorts its value type once, in setUserRecordReader, into a numeric
 * code that later calls switch on. Binary and text values are returned by the no-argument next()
 * as byte arrays, with a newline added to text lines that lack one. HCatalog, Hive LLAP,
 * RecordService and text-analytics values are instead streamed into an InputChannel by readData.
 * setUserRecordReader must be called before any other method, since the constructor keeps only the
 * configuration.
 */
package com.ralnoro.hadoop.ep.superreader.in;

import com.cloudera.recordservice.core.Records;
import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.hadoop.ep.InputChannel;
import com.ralnoro.hadoop.ep.superreader.SuperReaderSuperClass;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.llap.Row;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.log4j.Logger;

/**
 * This RecordReader wraps the user specified RecordReader. This wrapper enables the mapper
 * to see provided k/v as raw byte arrays.
 * 
 */
public class CustomReader<V, K> extends SuperReaderSuperClass<K, V> 
{
	private static Logger logger = Logger.getLogger( CustomReader.class );
	
	private RecordReader<K, V>  userReader;
	/**
	 * Code chosen by setUserRecordReader: -2 binary, 50001 text, 50004 HCatalog, 50006
	 * RecordService, 50007 text analytics, 50009 Hive LLAP. A value still at 50000 after
	 * classification means unsupported and makes setUserRecordReader throw.
	 */
	private int                 valueDataType = 50000;	// unhandled value data type
	private Configuration       conf;
	/**
	 * True exactly for the value kinds that readData handles.
	 */
	private boolean             isSupportChannels;
	
	public CustomReader(Configuration conf, InputSplit split, Reporter reporter)
	{
		super( reporter );
		this.conf        = conf; 
	}
	
	public RecordReader<K, V> getUserRecordReader()
	{
		return( userReader );
	}
	
	@SuppressWarnings("unchecked")
	public void setUserRecordReader( RecordReader<K, V> reader ) throws IOException
	{			
		V      value;
		String userReaderClassName;
		
		// This value is created only to test its runtime type.
		value           = reader.createValue();
		userReader      = reader;
		userReaderClassName = userReader.getClass().getName();
		if( logger.isInfoEnabled() ) {
			logger.info("Underlying custom reader: " + userReaderClassName);
		}
		
		// The named text reader is tested before plain Text, so its Text values take code 50007
		// rather than 50001.
		if( value instanceof BytesWritable )
		{
			if( logger.isInfoEnabled() ) {
				logger.info("Custom Reader will process BINARY records.");
			}
			valueDataType     = -2;
		}
		else if( (value instanceof Text) && userReaderClassName.equals("x.com.sas.text.docconv.DocConvRecordReader") )
		{
			if( logger.isInfoEnabled() ) {
				logger.info("Custom Reader will process Text Analytics records.");
			}
			valueDataType     = 50007;
			isSupportChannels = true;
		}
		else if( value instanceof Text )
		{
			if( logger.isInfoEnabled() ) {
				logger.info("Custom Reader will process TEXT records.");
			}
			valueDataType     = 50001;
		}
		else if( (value instanceof DefaultHCatRecord) || (value instanceof HCatRecord) )
		{
			if( logger.isInfoEnabled() ) {
				logger.info("Custom Reader will process HCatalog records.");
			}
			valueDataType     = 50004;
			isSupportChannels = true;
		}
		else if( value.getClass().getName().equals("com.ralnoro.hadoop.ep.superreader.in.HiveLlapRow") )
		{
			if( logger.isInfoEnabled() ) {
				logger.info("Custom Reader will process records provided by Hive LLAP Record Reader.");
			}
			valueDataType     = 50009;
			isSupportChannels = true;
		}
		else if( value.getClass().getName().equals("com.ralnoro.hadoop.ep.superreader.in.RecordServiceExtendedRecord") )
		{
			if( logger.isInfoEnabled() ) {
				logger.info("Custom Reader will process records provided by RecordService.");
			}
			valueDataType     = 50006;
			isSupportChannels = true;
		}

		if( valueDataType == 50000 )
		{
			throw( new IOException("User specified record reader returns a Key/Value pair that is not supported by the framework. " + value.getClass().getName()));
		}
	}

	/**
	 * Lets callers decide between readData and next() before reading.
	 */
	public boolean isSupportChannels()
	{
		return( isSupportChannels );
	}
	
	public void close() throws IOException
	{
		userReader.close();
	}

	public K createKey()
	{
		return userReader.createKey();
	}

	public V createValue()
	{
		return userReader.createValue();
	}

	public long getPos() throws IOException
	{
		return userReader.getPos();
	}

	public float getProgress() throws IOException
	{
		return userReader.getProgress();
	}

	public synchronized boolean next(K key, V linevalue) throws IOException
	{
		// Forwards unchanged, without the byte conversion or newline handling of the no-argument
		// next().
		return( userReader.next( key, linevalue ) );
	}

	public synchronized byte[] next() throws IOException
	{
		byte[]    returningBytes = null;
		// A fresh key and value are made on every call, and null is returned when the user reader
		// has no more records.
		K         key            = userReader.createKey();
		V         linevalue      = userReader.createValue();
		
		if( userReader.next( key, linevalue ))
		{
			switch( valueDataType )
			{
				case 50001:
					Text    recordText = (Text) linevalue;
					// Text's backing array can be longer than its content, so the length, not the
					// array size, locates the last byte and sizes the copy.
					int     actualLength = recordText.getLength(); //look for terminating character
					int     lastCharPos = 0;
					if (actualLength > 0) {
						lastCharPos = actualLength - 1; //- 1 for offset
					}
					byte[]  rawBytes = recordText.getBytes();
					// Example: "abc" ends in 'c' and becomes "abc" plus NEWLINE; a line ending in
					// NEWLINE or CR is left as it is, and empty text becomes just NEWLINE.
					if ( actualLength == 0 || 
							!( ( rawBytes[ lastCharPos ] == Constants.NEWLINE[ 0 ]) ||
							( rawBytes[ lastCharPos ] == Constants.CR[ 0 ] ) ) )
					{
						recordText.append( Constants.NEWLINE, 0, Constants.NEWLINE.length );
					}
					returningBytes = new byte[recordText.getLength()];
					System.arraycopy( recordText.getBytes(), 0, returningBytes, 0, returningBytes.length );
					break;

				case -2:
					BytesWritable record = (BytesWritable) linevalue;
					// An empty binary record returns an empty array, so callers can tell it apart
					// from end of input.
					if (record != null) {
						// backing buffer may be larger than the valid data
						returningBytes = new byte[record.getLength()];
						System.arraycopy( record.getBytes(), 0, returningBytes, 0, returningBytes.length );
					}
					break;

				// Codes served by readData (50004, 50006, 50007, 50009) end up here, so those
				// records must be read through readData instead.
				default:
					throw( new IOException( "Custom reader received a Key/Value pair that is not supported by the framework."));
			}
		}
		return( returningBytes );
	}
	
	/**
	 * Sends every remaining record to the channel according to the value code; binary and plain
	 * text readers are rejected here and must use next().
	 */
	public void readData(InputChannel inputChannel) throws IOException
	{
		if( valueDataType == 50004 ) {
			readHCatData( inputChannel );
		}
		else if( valueDataType == 50006 ) {
			readRecordServiceData( inputChannel );
		}
		else if( valueDataType == 50007 ) {
			readTextAnalyticsTextAsCLOB( inputChannel );
		}
		else if( valueDataType == 50009 ) {
			readHiveLLAPData( inputChannel );
		}
		else
		{
			throw( new IOException( "Super Custom Reader framework does not support " +
					userReader.getClass().getName()));
		}
	}
	
	private void readHiveLLAPData( InputChannel inputChannel ) throws IOException
	{
		K           key;
		V           recordValue;
		HiveLlapRow rowWrapper;
		Row         row;
		
		key         = userReader.createKey();
		recordValue = userReader.createValue();
		
		// The user reader is advanced before the channel's failure check, so once the channel
		// fails, one more record is read but not serialized. One key and value pair is reused for
		// every record.
		while( userReader.next( key, recordValue ) && !inputChannel.isFailed() )
		{
			// Only the wrapped Row is serialized.
			rowWrapper = (HiveLlapRow)recordValue;
			row        = rowWrapper.getRow();
			inputChannel.serializeHiveLLAPRecord( row );
		}
	}

	private void readRecordServiceData( InputChannel inputChannel ) throws IOException
	{
		K                                key;
		V                                recordValue;
		RecordServiceExtendedRecord      superRecord;
		Records.Record                   innerRecord;
		
		key         = userReader.createKey();
		recordValue = userReader.createValue();
	
		while( userReader.next( key, recordValue ) && !inputChannel.isFailed() )
		{
			// Only the inner record is passed on; the wrapper itself is not serialized.
			superRecord = (RecordServiceExtendedRecord)recordValue;
			innerRecord = superRecord.getInnerRecord();
			inputChannel.serializeRecordServiceRecord( innerRecord );
		}
	}
	
	private void readHCatData( InputChannel inputChannel ) throws IOException
	{
		K               key;
		V               recordValue;
		DefaultHCatRecord defaultHcatalogValue;
		
		key         = userReader.createKey();
		recordValue = userReader.createValue();
	
		while( userReader.next( key, recordValue ) && !inputChannel.isFailed() )
		{
			// HCatRecord values that are not DefaultHCatRecord are copied into one by their
			// fields.
			if( recordValue instanceof DefaultHCatRecord ) {
				// DefaultHCatRecord values are passed on as they are, without a copy.
				defaultHcatalogValue    = (DefaultHCatRecord)recordValue;
			}
			else {
				defaultHcatalogValue    = new DefaultHCatRecord( ((HCatRecord)recordValue).getAll() );
			}
			inputChannel.serializeHCatalogRecord( defaultHcatalogValue );
		}
	}
	
	private void readTextAnalyticsTextAsCLOB( InputChannel inputChannel ) throws IOException
	{
		K               key;
		V               recordValue;
		Text            contentsAsText;
		
		key         = userReader.createKey();
		recordValue = userReader.createValue();
	
		while( userReader.next( key, recordValue ) && !inputChannel.isFailed() )
		{
			// Each text-analytics value is sent whole as one Text record.
			contentsAsText    = (Text)recordValue;
			inputChannel.serializeHadoopTextRecord( contentsAsText );
		}
	}
}
