package com.ralnoro.hadoop.ep.output;

import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.utils.WriterUtils;
import com.ralnoro.hadoop.ep.NativeBuffer;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;

/**
 * Synchronous Output File writer
 */
public class OutputFileWriter {
	/**
	 * @param outputFileMetadataInfo
	 * @throws IOException
	 */
	public OutputFileWriter(Configuration conf,
			MetadataInfo outputFileMetadataInfo) throws IOException {
		super();
		hadoopConf = conf;
		// The cast requires conf to be a JobConf at runtime; any other Configuration fails here
		// with ClassCastException.
		fileName = WriterUtils.getOutputDataFileName((JobConf)conf, outputFileMetadataInfo);
		// The file is created as soon as the writer is built, so constructing the writer already
		// has a side effect on the file system.
		outputStream = createFile(new Path(fileName));
	}

	/**
	 * @param filename
	 * @throws IOException
	 */
	public OutputFileWriter(Configuration conf, String filename) throws IOException {
		super();
		hadoopConf = conf;
		fileName = filename;
		outputStream = createFile(new Path(filename));
	}

	/**
	 * @param filePath
	 * @throws IOException
	 */
	public OutputFileWriter(Configuration conf, Path filePath)
			throws IOException {
		super();
		hadoopConf = conf;
		// fileName is taken from the path so that getFileName and delete work for this writer too.
		fileName = filePath.toString();
		outputStream = createFile(filePath);
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * @param nativeBuffer
	 * @throws IOException
	 */
	public void write(NativeBuffer nativeBuffer) throws IOException {
		// outputStream is null only after close, so writing to a closed writer raises a localized
		// IOException instead of a NullPointerException.
		if (outputStream == null) {
			String msgDetail = MapperUtil.getResourceBundle(hadoopConf)
					.getString("writer.no.data.output.file.error.txt");
			throw new IOException(msgDetail);
		}
		// Writes one byte per call and then flushes once per buffer; an empty buffer writes
		// nothing but still flushes.
		for (int i = 0; i < nativeBuffer.getLength(); i++) {
			byte b = nativeBuffer.getByte(i);
			outputStream.write(b);
		}
		outputStream.flush();
	}

	/**
	 * @param data
	 * @param offset
	 * @param len
	 * @throws IOException
	 */
	public void write(byte[] data, int offset, int len) throws IOException {
		if (outputStream == null) {
			String msgDetail = MapperUtil.getResourceBundle(hadoopConf)
					.getString("writer.no.data.output.file.error.txt");
			throw new IOException(msgDetail);
		}
		outputStream.write(data, offset, len);
		outputStream.flush();
	}

	/**
	 * @param data
	 * @param offset
	 * @param len
	 * @throws IOException
	 */
	public void write(NativeBuffer data, int offset, int len)
			throws IOException {
		if (outputStream == null) {
			String msgDetail = MapperUtil.getResourceBundle(hadoopConf)
					.getString("writer.no.data.output.file.error.txt");
			throw new IOException(msgDetail);
		}
		// The index is a long while offset and len are ints, so offset + len is added as ints and
		// can overflow before it widens. For example, offset 10 and len 5 write bytes 10 to 14.
		for (long indx = offset; indx < offset + len; indx++) {
			outputStream.write(data.getByte(indx));
		}
		outputStream.flush();
	}

	public void close() throws IOException {
		if (outputStream != null) {
			try {
				outputStream.close();
				// Setting the stream to null only after a successful close makes a second close a
				// no-op, and makes later writes report the closed-writer error.
				outputStream = null;
			} catch (IOException e) {
				// A failed close is logged and passed on, since the file may be incomplete; the
				// stream reference stays set.
				String msgDetail = MessageFormat.format(MapperUtil
						.getResourceBundle(hadoopConf).getString(
								"client.io.close.error.fmt.txt"),
						"FSDataOutputStream");
				logger.error(msgDetail);
				throw e;
			}
		}
	}

	/**
	 * Closes first so the stream is released before the file is removed; the delete is
	 * non-recursive and its boolean result is ignored.
	 */
	public void delete() throws IOException {
		close();
		Path path = new Path(fileName);
		FileSystem fs = path.getFileSystem(hadoopConf);
		fs.delete(path, false);
	}
	
	// Private methods and data.
	private static Logger logger = Logger.getLogger(OutputFileWriter.class);

	private FSDataOutputStream outputStream; // This is the stream we are
												// writing to.
	private String fileName;
	private Configuration hadoopConf;

	/**
	 * Creates the output file and opens a stream to it.
	 * 
	 * @param filePath
	 */
	private FSDataOutputStream createFile(Path filePath) throws IOException {
		FileSystem fs = filePath.getFileSystem(hadoopConf);
		// The null check below only guards a FileSystem implementation that returns null; the
		// default overwrites an existing file.
		FSDataOutputStream outStream = fs.create(filePath);
		if (outStream == null) {
			String msgDetail = MessageFormat
					.format(MapperUtil
							.getResourceBundle(hadoopConf)
							.getString(
									"communication.server.output.data.file.write.error.fmt.txt"),
							filePath);
			throw new IOException(msgDetail);
		}
		return outStream;
	}
}
