/*
 * Adapts a user-supplied old-API RecordReader to the EpRecordReader framework by turning each user
 * record into bytes and packing them into InputData blocks. setRecordReader must run first: it
 * stores the user reader and, from a sample value and the configured record format, picks which of
 * four byte conversions next() applies. getDataBlock calls the private next() until the block is
 * full or the user reader is exhausted, and it reuses one byte buffer across blocks. Key, value,
 * position and progress calls go straight to the user reader.
 */
package com.ralnoro.access.hadoop.ep.custom;

import com.ralnoro.access.hadoop.ca.input.hcat.HCatWrapperRecordReader;
import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.EpRecordReader;
import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.model.InputData;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatBaseInputFormat;

public class CustomFileRecordReader<V, K> extends EpRecordReader implements RecordReader<K, V> 
{

    private RecordReader<K, V> userReader;
    private ByteArrayOutputStream inputByteStream = null;
    /**
     * Starts at 50000, which matches no conversion case; setRecordReader throws if the value is
     * still 50000 after probing the value type.
     */
    private int valueDataType = 50000;
    private Configuration conf;
    private char delimiter;
    private List<String> fieldNames;
    private HCatSchema schema;
    private MetadataInfo inputMetadata;
    
    public CustomFileRecordReader(Configuration conf, Reporter reporter) throws IOException 
    {
        super(conf, reporter);
        this.conf = conf;
        // One 64 KiB buffer serves every getDataBlock call; it is reset rather than replaced, and
        // it grows if a block needs more room.
        inputByteStream = new ByteArrayOutputStream(65536);
    }

    public CustomFileRecordReader(InputStream in, long offset, long endOffset, int maxLineLength) 
    {
        super(in, offset, endOffset, maxLineLength);        
    }

    public CustomFileRecordReader(InputStream in, long offset, long endOffset, Configuration job) throws IOException 
    {
        super(in, offset, endOffset, job);        
    }

    public RecordReader<K, V> getRecordReader() 
    {
        return userReader;
    }

    public void setRecordReader(RecordReader<K, V> recordReader) throws IOException 
    {
        this.userReader = recordReader;

        String recordFormat = conf.get(MetadataConfigParms.INPUT_META_RECFM.getConfigParm());
        
        // A fresh value is probed only for its class. BytesWritable is taken as it is, Text also
        // needs the JSON or DELIMITED record format, and HCatalog records need the table schema.
        V value = userReader.createValue();
        if (value instanceof BytesWritable) 
        {
            valueDataType = -2;
        } 
        else if (value instanceof Text) 
        {
            if (recordFormat.equalsIgnoreCase("JSON")) 
            {
                valueDataType = 50002;
            } 
            else if (recordFormat.equalsIgnoreCase("DELIMITED")) 
            {
                valueDataType = 50001;
            } 
        } 
        else if (value instanceof DefaultHCatRecord || value instanceof HCatRecord) 
        {
            // Schema field names and the metadata file's field separator are kept so that next()
            // can turn each HCatRecord into delimited bytes.
            schema = HCatBaseInputFormat.getTableSchema(conf);
            fieldNames = schema.getFieldNames();
            inputMetadata = MapperUtil.getMetadataFromFile(conf);
            delimiter = inputMetadata.getFieldSeperatorChar();
            valueDataType = 50004;
        }
        
        // Reject value types the framework cannot handle
        if (valueDataType == 50000) 
        {
            throw new IOException("User specified record reader returns a Key/Value pair that is not supported by the framework.");
        }
    }

    @Override
    public void close() throws IOException 
    {
        // The base reader closes first, then the user reader, then the buffer; if one of them
        // throws, the later ones are not closed.
        super.close();
        userReader.close();
        inputByteStream.close();
    }

    @Override
    public K createKey() 
    {
        return userReader.createKey();
    }

    @Override
    public V createValue() 
    {
        return userReader.createValue();
    }

    @Override
    public long getPos() throws IOException 
    {
        return userReader.getPos();
    }

    @Override
    public synchronized boolean next(K key, V value) throws IOException 
    {
        // The key and value passed in are not touched here; reading is handed to the inherited
        // processNext, given this reader.
        return processNext((EpRecordReader) this);
    }

    @Override
    public float getProgress() throws IOException 
    {
        return userReader.getProgress();
    }

    @Override
    public InputData getDataBlock(int blockSize) throws IOException 
    {
        InputData inputData = new InputData();
        byte[] recordBytes = null;
        int recCount = 0;

        // Resetting keeps the buffer's capacity but drops the previous block's bytes, so each
        // InputData holds only its own records.
        inputByteStream.reset();

        while (true) 
        {
            // Read next record from mapper and place it in byte stream
            recordBytes = next();
            if (recordBytes == null) 
            {
                // Control 3 is set only when the user reader runs out. With 250 records and
                // blockSize 100, the blocks hold 100, 100 and 50 records, and only the last is
                // marked. With 200 records, both full blocks are unmarked, and a third call
                // returns zero records, marked.
                inputData.setControl(3);
                break;
            }
            inputByteStream.write(recordBytes, 0, recordBytes.length);
            
            // Check for maximum record count
            recCount++;
            // The count is checked after the write, so a blockSize of zero or less still takes one
            // record per block.
            if (recCount >= blockSize) 
            {
                break;
            }
        }

        inputData.setNumberOfRecords(recCount);
        // Place records byte stream in message object
        inputData.setData(inputByteStream.toByteArray());
        inputData.setDataLength(inputData.getData().length);
        return inputData;
    }

    /**
     * Returns one user record as bytes in the form picked by setRecordReader, or null once the
     * user reader has no more records. A new key and value are created for every call.
     */
    private byte[] next() throws IOException 
    {
        byte[] recordBytes = null;

        K key = userReader.createKey();
        V recordValue = userReader.createValue();

        if (userReader.next(key, recordValue)) 
        {
            switch (valueDataType) 
            {
                case -2:
                {
                    BytesWritable record = (BytesWritable) recordValue;
                    // getBytes can return a backing array longer than the valid data, so only
                    // getLength bytes are copied.
                    recordBytes = Arrays.copyOf(record.getBytes(), record.getLength());
                    break;
                }

                case 50001:
                {
                    Text recordText = (Text) recordValue;
                    int size = recordText.getLength();
                    byte[] textBytes = recordText.getBytes();
    
                    // Validate if record ends with newline
                    int lastCharPos = textBytes.length >= size ? size - 1 : textBytes.length - 1;
                    if (size > 0 && (textBytes[lastCharPos] == Constants.NEWLINE[0] || textBytes[lastCharPos] == Constants.CR[0])) 
                    {
                        recordBytes = new byte[size];
                        System.arraycopy(textBytes, 0, recordBytes, 0, size);
                    } 
                    else 
                    {
                        recordBytes = new byte[size + 1];
                        System.arraycopy(textBytes, 0, recordBytes, 0, size);
                        System.arraycopy(Constants.NEWLINE, 0, recordBytes, size, Constants.NEWLINE.length);
                    }
                    break;
                }

                case 50002:
                {
                    Text recordText = (Text) recordValue;
    
                    // Append comma at the end of record for json
                    String textString = recordText.toString().trim();
                    // An empty or all-blank JSON line is passed through without a comma.
                    if (!textString.isEmpty() && textString.charAt(textString.length() - 1) != Constants.COMMA[0]) 
                    {
                        recordText.append(Constants.COMMA, 0, Constants.COMMA.length);
                    }
                    byte[] textBytes = recordText.getBytes();
    
                    // Create byte array from text value
                    recordBytes = new byte[recordText.getLength()];
                    System.arraycopy(textBytes, 0, recordBytes, 0, recordBytes.length);
                    break;
                }

                case 50004:
                {
                    // Fields are joined using the metadata field separator, and a newline is
                    // always appended, unlike in the delimited text case.
                    byte[] allBytes = HCatWrapperRecordReader.getBytes( (HCatRecord) recordValue, delimiter, fieldNames, schema);
                    
                    int size = allBytes.length;
                    recordBytes = new byte[size + 1];
                    System.arraycopy(allBytes, 0, recordBytes, 0, size);
                    System.arraycopy(Constants.NEWLINE, 0, recordBytes, size, Constants.NEWLINE.length);
                    break;
                }
                default:
                {
                   throw new IOException("Custom reader received a Key/Value pair that is not supported by the framework.");
                }
            }
        }
        return recordBytes;
    }
}
