package com.ralnoro.hadoop.ep.spd;

import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.sv.mdf.MDFReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.MessageFormat;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;

public class SPDMDFReader extends MDFReader {
	
	// Additional log facility for this class
	private static final Logger logger = Logger.getLogger(SPDMDFReader.class);
	/**
	 * Enable debug trace facility for this specific class.
	 */
	private final boolean debugEnabled = logger.isDebugEnabled();
	
	public SPDMDFReader(String mdfFileName, JobConf conf) throws IOException {
		super(mdfFileName, conf);
	}

	public SPDMDFReader(FSDataInputStream ins, FileSystem fs)
			throws IOException {
		super(ins, fs);
	}
	
	@Override
	protected void initialize(JobConf conf) throws IOException {
		byte[] bytes;

		// Fields are read in file order; each read advances the stream, so reordering shifts every
		// later field.
		dsrvhdr = readInt();
		bytes = readBytes(2); // dsrvver
		dsrvver = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getShort();
		bytes = readBytes(2); // dsrvlen
		dsrvlen = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getShort();
		requirementsVector = readBytes(24);

		dsrvgro = readBytes(32);

		byte[] dsrvicoByte = readBytes(4);
		// dsrvico uses the file's BYTE_ORDER, while version and length above are always
		// big-endian.
		dsrvico = ByteBuffer.wrap(dsrvicoByte).order(BYTE_ORDER).getInt(); // dsrvico
		dsreqv1 = readBytes(24); // unparsed part


		// A zero first byte in the requirements vector marks an SPD Server file, and no
		// requirements info is stored.
		if (requirementsVector[0] == 0) {
			isSPDS = true;
		} else {
		    if (dsrvico != 0)
			{
			    if (debugEnabled)
			    	logger.debug("dsrvico is "+ dsrvico + "; Using hidden requirements vector from mdf ");
			    
				// Use the hidden requirements vector
			    // This will overwrite the values from the normal vector
			    storeRVInfo(dsreqv1);
			    // Re-read dsrvico for big-endian byte order
			    if(BYTE_ORDER == ByteOrder.BIG_ENDIAN){ 
			    	dsrvico = ByteBuffer.wrap(dsrvicoByte).order(BYTE_ORDER).getInt(); // dsrvico
			    }
				int reason_code = dsrvico;

				// Encrypted data sets are not supported
				if((dsrvico & 0xb) == 11) {
					throw new IOException(MapperUtil.getResourceBundle(conf).getString("reader.spd.unsupported.encrypted.error.txt"));
				}

				// Exclude all the reasons it is known we can live with
				if((reason_code & 0x1) == 0x1) {
				    reason_code = reason_code & ~0x1;
				}
				// Both 0x4 and 0x8 must be set for this pair to be cleared; either alone remains
				// and causes rejection.
				if((reason_code & 0xc) == 0xc) {
				    reason_code = reason_code & ~0xc;
				}
				if((reason_code & 0x100) == 0x100) {
				    reason_code = reason_code & ~0x100;
				}
				if((reason_code & 0x200) == 0x200) {
				    reason_code = reason_code & ~0x200;
				}
				if(reason_code != 0){
					String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(conf).getString("reader.spd.unsupported.feature.error.txt"), dsrvico);
					throw new IOException(msgDetail);
				}
			}
		    else {
		    	storeRVInfo(requirementsVector);
		    }
		}

		// continue with the rest of 536-byte mdf header

		encrypttime = readLong();
		encrypttype = readInt();
		encryptmode = readInt();
		encryptvalid = readBytes(12);

		// padding is unknown length
		seek(dsrvlen);

		hdr_NE_info = readInt();
		// These header values mark encryption the requirements vector did not reveal.
		if (hdr_NE_info == 2 || hdr_NE_info == 4 ||hdr_NE_info == 5) {
			// File is encrypted and we weren't able to determine this using the
			// requirements vector
			isEncrypted = true;
			throw new IOException(MapperUtil.getResourceBundle(conf).getString("reader.spd.unsupported.encrypted.error.txt"));
		}

		hdr_version = readInt();
		hdr_length = readInt();

		overflow = readAlignedLong(0);
		filesize = readAlignedLong(0);
		modtime = readInt();
		revision = readInt();
		hipath = readInt();

		pdesize = readInt();
		numpde = readInt();
		topused = readInt();
		botused = readInt();
		numstripes = readInt();
		stripesize = readInt();
		nfreeseg = readInt();
		freesegoff = readInt();
		creflags = readInt();
		namelen = readInt();

		// position after the descriptor data
		DA_DSFHEAD = hdr_length + pdesize;

		seek(DA_DSFHEAD);
		
		ods_version = readInt();
		ods_length = readInt();
		origtime = readInt();
		sasver = readInt();
		flags = readInt();

		mdtype = readInt();

		// Position to start = base of file + base of DSFHEAD
		DA_DSFXOEHEAD = readAlignedLong(DA_DSFHEAD);
		DA_DSFNAMESTR = readLong();
		DA_DSFIDXHEAD = readLong();
		DA_DSFDATAFIB = readLong();
		DA_DSFDELMAP = readLong();
		DA_DSFSORT = readLong();
		DA_DSFOWNER = readLong();
		DA_DSFVBHEAD = readLong();
		DA_DSFXCHEAD = readLong();
		DA_DSFSTRPHEAD = readLong();
		DA_DSFBACKUP = readLong();
		DA_DSFISTATS = readLong();
		DA_DSFCOLCKY = readLong();

		// The DSFObs Descriptor

		// position after the descriptor data
		seek(DA_DSFXOEHEAD);
		
		// skip any "next" and "previous" information
		skip(8);

		pub_numobs = readLong();
		pub_numdelete = readLong();
		pub_idxsegsize = readLong();
		pub_partsize = readAlignedLong(DA_DSFXOEHEAD);
		pub_partfactor = readLong();

		pub_odsreclen = readInt();
		pub_ioreclen = readInt();
		pub_obslen = readInt();

		// With double alignment the layout carries four extra padding bytes.
		if (align_double) {
			// Four more bytes of alignment padding
			skip(84);
		}
		else {
			skip(80);
		}
		
		byte[] localebytes = readBytes(32);
		// Decoded with the platform default charset, then trimmed of padding.
		locale = new String(localebytes).trim();

		encoding = readInt();
		// Position to skip into the directories info that are
		// not used currently.
		skip(8);
		
		byte[] langbytes = readBytes(4);
		language = new String(langbytes).trim();
		readInt();
		// This local flags shadows the field read earlier; only its bits set the compression,
		// encryption and password fields.
		int flags = readInt();
		if((flags & 0x00000001) != 0)
			isCompressed = true;
		// Either of two flag bits marks the file as encrypted.
		if(	(flags & 0x00000002) != 0 ||
			(flags & 0x00100000) != 0 )
			isEncrypted = true;
		if((flags & 0x00000004) != 0)
			isPasswordProtected = true;
		// Skip the institute catalog stuff
		skip(24);

		byte[] sysnamebytes = readBytes(8);
		systemName = new String(sysnamebytes).trim();
	}
	
	/**
	 * Get the array of DPF names
	 * @return the DPF names
	 * @throws IOException
	 */
	@Override
	public String[] getDPFnames() throws IOException {

		long blockStart = DA_DSFDATAFIB;
		
		long overflow = 0;

		// columns may be stored in extension fibs, so we need to step through any fib
		// extensions until we find the page with the column information
		do {
			blockStart = (overflow == 0) ? DA_DSFDATAFIB : overflow;
			// read the overflow first to determine whether or not we are on the correct page
			seek(blockStart+17*8);
			overflow = readLong();
		} while (overflow != 0);

		// Use a bit of knowledge of the MDF structure
		skip(24);

		DPFnumpde = readInt();

		if (align_double) {
			// The Data object header is now in 8-byte alignment so skip
			// another 4 bytes.
			skip(100);
		}
		else {
			skip(96);
		}

		// DPFnumpde comes from the file; a negative value throws here.
		int[] dpfLength = new int[DPFnumpde];
		int[] dpfOffset = new int[DPFnumpde];
		
		String []dpfnames = new String[DPFnumpde];
		
		// Get the length and offset arrays
		for (int i = 0; i < DPFnumpde; i++) {
			dpfLength[i] = readInt();
			dpfOffset[i] = readInt();
		}

		// Read the actual DPF names
		for (int i = 0; i < DPFnumpde; i++) {
			// Name offsets are relative to the start of the final block.
			seek(blockStart + dpfOffset[i]);
			
			// Now get the name
			byte[] dpfbyteArray = readBytes(dpfLength[i]);
			// Names are decoded with the platform default charset and not trimmed.
			dpfnames[i] = new String(dpfbyteArray);
		}
		
		return dpfnames;
	}
}
