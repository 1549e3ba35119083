package com.ralnoro.hadoop.ep.sv.mdf;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;

/**
 * Class to read SAS dataset from HDFS
 */
public abstract class MDFReader {

	/** const for logging. **/
	private static final Logger logger = Logger.getLogger(MDFReader.class);
		
	/** Define a boolean for this logger to avoid calling isXXXEnabled too 
	 * often. */
	private final boolean debugEnabled = logger.isDebugEnabled();
	
	private static final int RV_ENDIAN_BYTE = 0x9;
	
	private static final int RV_DOUBLE_BYTE = 0x7;

	private static final int RV_INT64_BYTE = 0xf;
	
	private static final byte ALIGN_8 = 0x3;
	
	private static final int RV_WCHAR_BYTE = 0x15;

	private static final int WCHAR_SIZE_BMASK = 0XF0;

	private static final int WCHAR_SIZE_2 = 0x10;

	protected static final int DA_XOECOMPRESSED = 0x1;

	protected static final int DA_XOEENCRYPTED = 0x2;

	protected static final int DA_XOESASPW = 0x4;

	protected static final int DA_XOETKENCRYPTED = 0x100000;
	
	protected static final int SPDE_RV_INCOM64 = 0x1;

	protected static final int SPDE_RV_INCOMMDF = 0xb;

	protected static final int SPDE_RV_INCOMIDX = 0xc;

	protected static final int SPDE_RV_INCOMCKY = 0x100;

	protected static final int SPDE_RV_INCOMENCIDX = 0x200;
	
	/**
	 * Per reader: little endian until storeRVInfo reads this file's requirements vector.
	 */
	protected ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;
	
    private static int LONG_LENGTH = 8;
     
    private static int DOUBLE_LENGTH = 8;

    private static int INT_LENGTH = 4;

    private static int SHORT_LENGTH = 2;

    protected boolean align_double = true;

    private boolean align_int64 = true;
	
	// Beginning of data
	protected long DA_DSFHEAD;
	protected long DA_DSFXOEHEAD;	// $ 32 XOE header
	protected long DA_DSFNAMESTR; 	// $ variable name info
	protected long DA_DSFIDXHEAD; 	// $ 32 index header
	protected long DA_DSFDATAFIB; 	// $ 32 data fiber
	protected long DA_DSFDELMAP; 	// $ deleted use map block
	protected long DA_DSFSORT; 		// $ sorted by vars
	protected long DA_DSFOWNER; 	// $ owner components
	protected long DA_DSFVBHEAD; 	// $ 32 verify buffer
	protected long DA_DSFXCHEAD; 	// $ Extended Component Descriptor Header
	protected long DA_DSFSTRPHEAD; 	// $ 8 Stripe Header
	protected long DA_DSFBACKUP; 	// $ 8 header backup
	protected long DA_DSFISTATS; 	// $ 8 index statistics
	protected long DA_DSFCOLCKY; 	// $ 8 column cookie
	
	protected int botused;
	protected int creflags;
	protected byte[] dsreqv1;
	protected byte[] dsrvgro;
	protected int dsrvhdr;
	protected int dsrvico;
	protected short dsrvlen;
	protected short dsrvver;
	protected int encryptmode;
	protected long encrypttime;
	protected int encrypttype;
	protected byte[] encryptvalid;
	protected long filesize;
	protected int flags;
	protected int freesegoff;
	protected int hdr_NE_info;
	protected int hdr_length;
	protected int hdr_version;
	protected int hipath;
	protected int mdtype;
	protected int modtime;
	protected int namelen;
	protected int nfreeseg;
	protected int numpde;
	protected int numstripes;
	protected int ods_length;
	protected int ods_version;
	protected int origtime;
	protected long overflow;
	protected int pdesize;
	protected long pub_idxsegsize;
	protected int pub_ioreclen;
	protected long pub_numdelete;
	protected long pub_numobs;
	protected int pub_obslen;
	protected int pub_odsreclen;
	protected long pub_partfactor;
	protected long pub_partsize;
	protected byte[] requirementsVector;
	protected int revision;
	protected int sasver;
	protected int stripesize;
	protected int topused;
	protected int DPFnumpde = 0;
	

	protected String locale;
	protected int encoding;
	protected String systemName;
	protected String language;
	
	protected boolean isSPDS = false;
	protected boolean isEncrypted = false;
	protected boolean isCompressed = false;
	protected boolean isPasswordProtected = false;
	
	protected FSDataInputStream in;
	protected FileSystem m_fs;
	
	/**
	 * Stays null until storeRVInfo runs; PDE name decoding depends on it being set first.
	 */
	private String WIDE_ENCODING;

	/**
	 * Creates a new MDF reader with an HDFS certain file
	 * @param mdfFileName path to the file in HDFS
	 * @param jobConf MapReduce job configuration
	 * @throws IOException if an IO error occurs opening the file
	 */
	public MDFReader(String mdfFileName, JobConf jobConf) throws IOException {
		// The file system is resolved from the path's scheme with the job configuration.
		Path mdfPath = new Path(mdfFileName);
		FileSystem fs = mdfPath.getFileSystem(jobConf);
		in = fs.open(mdfPath);
		m_fs = fs;
		initialize(jobConf);
	}	

	/**
	 * Creates a new MDF reader with an HDFS certain file
	 * @param mdfFileName path to the file in HDFS
	 * @param fs Filesystem object to be used
	 * @param jobConf MapReduce job configuration
	 * @throws IOException if an IO error occurs opening the file
	 */
	public MDFReader(String mdfFileName, FileSystem fs, JobConf jobConf) throws IOException {
		Path mdfPath = new Path(mdfFileName);
		in = fs.open(mdfPath);
		m_fs = fs;
		initialize(jobConf);
	}
	
	/**
	 * Creates an MDFReader given an input stream and a file system
	 * @param ins input stream
	 * @param fs file system to be used
	 * @throws IOException if an I/O exception occurs
	 */
	public MDFReader(FSDataInputStream ins, FileSystem fs) throws IOException {
		in = ins;
		m_fs = fs;
		// Subclasses receive a null configuration from this constructor and must handle it.
		initialize(null);
	}
	
	/**
	 * Initialize the reader.
	 * @throws IOException
	 */
	protected abstract void initialize(JobConf jobConf) throws IOException;
	
	/**
	 * Gets DPF names, if any
	 * @return array of strings with all DPF names for the SAS dataset
	 * @throws IOException 
	 */
	public abstract String[] getDPFnames() throws IOException;

	/**
	 * Stores alignment, byte order and wide character encoding taken from
	 * the requirements vector.
	 * @param RV requirements vector bytes
	 */
	protected void storeRVInfo(byte[] RV) {
		// If both alignment bits of the floating point byte are
		// set, then the double is aligned 8 Byte.
		byte testByte = RV[RV_DOUBLE_BYTE];
		// Both bits of ALIGN_8 (0x3) must be set; a byte of 0x1 or 0x2 turns alignment off.
		if ((testByte & ALIGN_8) != ALIGN_8) {
			align_double = false;
		}

		// If both alignment bits of the 64-bit integer byte are
		// set, then the longs are aligned 8 Byte.
		testByte = RV[RV_INT64_BYTE];
		// Same two-bit test for 64-bit integers; readAlignedLong skips padding only while this
		// stays true.
		if ((testByte & ALIGN_8) != ALIGN_8) {
			align_int64 = false;
		}

		// If the endianness byte is zero, then the data is big endian
		if (RV[RV_ENDIAN_BYTE] == 0x0) {
			// A zero byte selects big endian; any other value selects little endian.
			BYTE_ORDER = ByteOrder.BIG_ENDIAN;
		} else {
			BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;
		}
		// The wide encoding follows the byte order just set from this file.
		if (BYTE_ORDER == ByteOrder.BIG_ENDIAN) {
			// The high nibble of the wide-character byte selects the width: 0x10 means 2-byte
			// characters, any other value means 4-byte.
			if ((RV[RV_WCHAR_BYTE] & WCHAR_SIZE_BMASK) == WCHAR_SIZE_2) {
				WIDE_ENCODING = "UTF-16BE";
			} else {
				WIDE_ENCODING = "UTF-32BE";
			}
		} else {
			if ((RV[RV_WCHAR_BYTE] & WCHAR_SIZE_BMASK) == WCHAR_SIZE_2) {
				WIDE_ENCODING = "UTF-16LE";
			} else {
				WIDE_ENCODING = "UTF-32LE";
			}
		}
	}
	
	/**
	 * Get the input stream for this dataset
	 */
	public FSDataInputStream getInputStream() {
		return in;
	}
	
	/**
	 * Closes the dataset
	 */
	public void close() {
		try {
			// A failure on close is logged and swallowed, never thrown to the caller.
			in.close();
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Skip the length specified on the input stream
	 * @param bytes number of bytes to skip
	 */
	public void skip(long bytes) throws IOException {
		// The return value of skip is ignored, so near the end of the stream fewer bytes may be
		// skipped without notice.
		in.skip(bytes);
	}

	/**
	 * Position the stream at the absolute location specified. Set the new
	 * location to be the current position of this decoder.
	 * 
	 * @param location
	 *            the absolute position to seek to
	 * @throws IOException 
	 */
	public void seek(long location) throws IOException {
		if (debugEnabled) {
			logger.debug("Seek to location:" + location);
		}

		in.seek(location);
	}

	/**
	 * Fill the buffer completely with bytes read from the stream.
	 * 
	 * @param buffer
	 *            the buffer to fill
	 * @throws IOException
	 */
	public int fillBuffer(byte[] buffer) throws IOException {
		int bytesCount = 0;
		int bytesRead = 0;
		// A short read is retried until the buffer is full; a negative count means the stream
		// ended early.
		while (bytesCount < buffer.length) {
			bytesRead = in.read(buffer, bytesCount, buffer.length - bytesCount);
			if (bytesRead < 0) {
				throw new EOFException();
			}

			bytesCount += bytesRead;
		}
		if (bytesCount < buffer.length) {
			throw new EOFException();
		}
		return bytesCount;
	}

	/**
	 * Read an integer
	 * 
	 * @return an integer starting at the current position in the stream
	 * @throws IOException 
	 */
	public int readInt() throws IOException {
		byte[] intByte = new byte[INT_LENGTH];
		this.fillBuffer(intByte);
		// Every multi-byte read decodes with this reader's BYTE_ORDER, so storeRVInfo must run before
		// values depending on it are read.
		return ByteBuffer.wrap(intByte).order(BYTE_ORDER).getInt();
	}

	/**
	 * Read number of bytes asked for
	 * 
	 * @return a byte array of size _numBytes_, without any processing as to the
	 *         meaning.
	 * @throws IOException 
	 */
	public byte[] readBytes(int numBytes) throws IOException {
		if (numBytes < 0) {
			throw new IOException("Invalid number of bytes to read: " + numBytes);
		}
		// Small requests are allocated at once; larger ones are read in 8192-byte chunks, so a
		// huge length taken from a file fails at end of stream instead of allocating the full size
		// up front.
		if (numBytes <= READ_CHUNK_LENGTH) {
			byte[] bytes = new byte[numBytes];
			this.fillBuffer(bytes);
			return bytes;
		}
		// Read larger lengths in chunks so that the buffer only grows as far
		// as the stream actually holds data.
		ByteArrayOutputStream out = new ByteArrayOutputStream(READ_CHUNK_LENGTH);
		byte[] chunk = new byte[READ_CHUNK_LENGTH];
		int remaining = numBytes;
		while (remaining > 0) {
			int bytesRead = in.read(chunk, 0, Math.min(chunk.length, remaining));
			// End of stream before all bytes arrive raises EOFException.
			if (bytesRead < 0) {
				throw new EOFException();
			}
			out.write(chunk, 0, bytesRead);
			remaining -= bytesRead;
		}
		return out.toByteArray();
	}

	private static final int READ_CHUNK_LENGTH = 8192;

	/**
	 * Read a long
	 * 
	 * @return long starting at the current position in the stream
	 * @throws IOException
	 */
	public long readLong() throws IOException {
		byte[] longByte = new byte[LONG_LENGTH];
		this.fillBuffer(longByte);
		return ByteBuffer.wrap(longByte).order(BYTE_ORDER).getLong();
	}

	/**
     * Read a long, aligned to 8 bytes relative to the structure start if required
     * 
     * @return long starting at the current position in the stream
     * @throws IOException
     */
    public long readAlignedLong(long struct_start) throws IOException {
        
        if (align_int64) {
        	align8Byte(struct_start);
        }
        return readLong();
    }
    
    
    /**
     * Read a double
     * @return double
     * @throws IOException 
     */
    public double readDouble(long struct_start) throws IOException {
    	// When doubles are not aligned, reading starts at the current position with no padding.
    	if (align_double) {
    		align8Byte(struct_start);
    	}
    	byte[] doubleByte = new byte[DOUBLE_LENGTH];
    	this.fillBuffer(doubleByte);
    	return ByteBuffer.wrap(doubleByte).order(BYTE_ORDER).getDouble();
    }
    
    /**
     * Read a short
     * @throws IOException 
     */
    public short readShort() throws IOException {
    	byte[] shortByte = new byte[SHORT_LENGTH];
    	this.fillBuffer(shortByte);
    	return ByteBuffer.wrap(shortByte).order(BYTE_ORDER).getShort();
    }
    
    /**
     * Read a byte
     * @throws IOException 
     */
    public byte readByte() throws IOException {
    	byte[] charByte = new byte[1];
    	this.fillBuffer(charByte);
    	return charByte[0];
    }
    
    
    /**
    * Skips forward to the next 8-byte boundary relative to the structure start.
    * @param struct_start offset where the structure begins
    * @throws IOException
    */
	private void align8Byte(long struct_start) throws IOException {
		long position = in.getPos();
		long offset = position - struct_start;
		// Padding is measured from struct_start; e.g. position 20 with start 0 gives 20 % 8 = 4,
		// so 4 bytes are skipped to reach 24.
		long currAlign = offset % 8;
		if (currAlign != 0) {
			long shift = 8 - currAlign;
			skip(shift);
		}
	}
    
	/**
	 * Gets byte order of this SAS dataset
	 */
	public ByteOrder getByteOrder() {
		return BYTE_ORDER;
	}
	
	public long getDA_DSFHEAD() {
		return DA_DSFHEAD;
	}
	
	public long getDA_DSFXOEHEAD() {
		return DA_DSFXOEHEAD;
	}

	public long getDA_DSFNAMESTR() {
		return DA_DSFNAMESTR;
	}
	
	public long getDA_DSFIDXHEAD() {
		return DA_DSFIDXHEAD;
	}
	
	public long getDA_DSFDATAFIB() {
		return DA_DSFDATAFIB;
	}
	
	public long getDA_DSFDELMAP() {
		return DA_DSFDELMAP;
	}
	
	public long getDA_DSFSORT() {
		return DA_DSFSORT;
	}
	
	public long getDA_DSFOWNER() {
		return DA_DSFOWNER;
	}
	
	public long getDA_DSFVBHEAD() {
		return DA_DSFVBHEAD;
	}
	
	public long getDA_DSFXCHEAD() {
		return DA_DSFXCHEAD;
	}
	
	public long getDA_DSFSTRPHEAD() {
		return DA_DSFSTRPHEAD;
	}
	
	public long getDA_DSFBACKUP() {
		return DA_DSFBACKUP;
	}
	
	public long getDA_DSFISTATS() {
		return DA_DSFISTATS;
	}
	
	public long getDA_DSFCOLCKY() {
		return DA_DSFCOLCKY;
	}
	
	public int getBotused() {
		return botused;
	}

	public int getCreflags() {
		return creflags;
	}

	public byte[] getDsreqv1() {
		return dsreqv1;
	}

	public byte[] getDsrvgro() {
		return dsrvgro;
	}

	public int getDsrvhdr() {
		return dsrvhdr;
	}

	public int getDsrvico() {
		return dsrvico;
	}

	public short getDsrvlen() {
		return dsrvlen;
	}

	public short getDsrvver() {
		return dsrvver;
	}

	public int getEncryptmode() {
		return encryptmode;
	}

	public long getEncrypttime() {
		return encrypttime;
	}

	public int getEncrypttype() {
		return encrypttype;
	}

	public byte[] getEncryptvalid() {
		return encryptvalid;
	}

	public long getFilesize() {
		return filesize;
	}

	public int getFlags() {
		return flags;
	}

	public int getFreesegoff() {
		return freesegoff;
	}

	public int getHdr_NE_info() {
		return hdr_NE_info;
	}

	public int getHdr_length() {
		return hdr_length;
	}

	public int getHdr_version() {
		return hdr_version;
	}

	public int getHipath() {
		return hipath;
	}

	public int getMdtype() {
		return mdtype;
	}

	public int getModtime() {
		return modtime;
	}

	public int getNamelen() {
		return namelen;
	}

	public int getNfreeseg() {
		return nfreeseg;
	}

	public int getNumpde() {
		return numpde;
	}

	public int getNumstripes() {
		return numstripes;
	}

	public int getOds_length() {
		return ods_length;
	}

	public int getOds_version() {
		return ods_version;
	}

	public int getOrigtime() {
		return origtime;
	}

	public long getOverflow() {
		return overflow;
	}

	public int getPdesize() {
		return pdesize;
	}

	public long getPub_idxsegsize() {
		return pub_idxsegsize;
	}

	public int getPub_ioreclen() {
		return pub_ioreclen;
	}

	public long getNumberDeleted() {
		return pub_numdelete;
	}

	public long getNumberOfObservations() {
		return pub_numobs;
	}

	public int getObservationLength() {
		return pub_obslen;
	}

	public int getPub_odsreclen() {
		return pub_odsreclen;
	}

	public long getPub_partfactor() {
		return pub_partfactor;
	}

	public long getPub_partsize() {
		return pub_partsize;
	}

	public byte[] getRequirementsVector() {
		return requirementsVector;
	}

	public int getRevision() {
		return revision;
	}

	public int getSasver() {
		return sasver;
	}

	public int getStripesize() {
		return stripesize;
	}

	public int getTopused() {
		return topused;
	}

	public String getLocale() {
		return locale;
	}

	public int getEncoding() {
		return encoding;
	}

	public String getSystemName() {
		return systemName;
	}

	public String getLanguage() {
		return language;
	}

	public boolean isSPDS() {
		return isSPDS;
	}
	
	public boolean isEncrypted() {
		return isEncrypted;
	}

	public boolean isCompressed() {
		return isCompressed;
	}

	public boolean isPasswordProtected() {
		return isPasswordProtected;
	}

	public String getWideEncoding() {
		return WIDE_ENCODING;
	}
}
