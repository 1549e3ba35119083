/*
 * Parses the metadata file of a Versa data set into the fields of MDFReader. initialize reads the
 * header strictly in file order, checks the requirements vector, rejects encrypted or unsupported
 * data sets, and then reads a table of section offsets. Those offsets drive the later seeks:
 * readXOEHead fills counts and sizes, readNameStrs builds one NameStr per variable, and FID
 * objects describe the data and VDF files. getDPFnames, getNameStr, getNameStrs and getVdf expose
 * what initialize gathered.
 */
package com.ralnoro.hadoop.ep.versa;

import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.sv.mdf.FID;
import com.ralnoro.hadoop.ep.sv.mdf.MDFReader;
import com.ralnoro.hadoop.ep.sv.mdf.NameStr;
import com.ralnoro.hadoop.ep.sv.mdf.PDE;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.MessageFormat;
import java.util.LinkedList;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;

/**
 * Reader for the metadata file of a SAS Versa data set.
 */
public class VersaMDFReader extends MDFReader
{
	private static final Logger logger = Logger.getLogger(VersaMDFReader.class);
	private final boolean debugEnabled = logger.isDebugEnabled();
	
	private long clientID;
	private int  odsHeadVersion;
	private int  odsHeadLength;
	/**
	 * Section offsets read from the header table in initialize. Of these, only DA_DSFMETAFIB and
	 * DA_DSFVDF are used again in this class, as FID locations.
	 */
	private long DA_DSFMETAFIB;
	private long DA_DSFVARSTAT;
	private long DS_DSFCONSTRAINT;
	private long DA_DSFVDFHOLE;
	private long DA_DSFVDF;
	private long DA_DSFVDFVBHEAD;
	private long pub_vdfpartsize;
	/**
	 * One entry per variable, in file order. readNameStrs fills it, and getNameStrs hands out this
	 * same list.
	 */
	private LinkedList<NameStr> namestrs;
	
	// XOEHead
	private int pub_nvar;
	private int pub_blocksize;
	private int pub_blockfactor;
	private int pub_sysid;
	private int pub_tcvarchar;
	private int pub_flags;
	private long pub_credate;
	private long pub_moddate;

	// Data members for Versa
	private FID  m_vdf;
	private int  pub_tcchar;
	private FID  m_datafid;
	
	public VersaMDFReader(final String mdfFileName,
							final JobConf jobConf) throws IOException 
	{
		super(mdfFileName, jobConf);
	}
	
	public VersaMDFReader(final String mdfFileName, 
							final FileSystem fs,
							final JobConf jobConf) throws IOException 
	{
		super(mdfFileName, fs, jobConf);
	}

	public VersaMDFReader(FSDataInputStream ins, FileSystem fs) throws IOException 
	{
		super(ins, fs);
	}
	
	/**
	 * Valid only after readXOEHead, which fills it from the last int of the XOE header.
	 */
	public int getTCVarchars()
	{
		return pub_tcvarchar;
	}


	@Override
	protected void initialize(final JobConf jobConf) throws IOException 
	{

		// Every read and skip here advances one shared position, so each size must match the file
		// layout byte for byte. One wrong size shifts all later fields.
		dsrvhdr = readInt();
		byte[] bytes = readBytes(2);
		// These two shorts are always read big-endian, whereas dsrvico below is read with
		// BYTE_ORDER.
		dsrvver = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getShort();
		bytes = readBytes(2);
	    dsrvlen = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getShort();

		requirementsVector = readBytes(24);
		dsrvgro = readBytes(32);
		byte[] dsrvicoByte = readBytes(4);
		dsrvico = ByteBuffer.wrap(dsrvicoByte).order(BYTE_ORDER).getInt();
		dsreqv1 = readBytes(24);
		// A zero dsrvico means the plain vector applies. Any other value selects the hidden vector
		// dsreqv1 and is checked bit by bit below.
		if (dsrvico == 0)
		{		
			storeRVInfo(requirementsVector);
		}
		else
		{
			if (debugEnabled)
			{
				logger.debug("dsrvico is " + dsrvico + "; Using hidden requirements vector from mdf ");
			}

			storeRVInfo(dsreqv1);
			if (BYTE_ORDER == ByteOrder.BIG_ENDIAN)
			{
				dsrvico = ByteBuffer.wrap(dsrvicoByte).order(BYTE_ORDER).getInt();  
			}
			
	 		int reason_code = dsrvico;

			// Bits 0x1, 0xC, 0x100 and 0x200 are supported; any other bit left
			// in reason_code is an unsupported feature and raises an error.

			if ((reason_code & 0xb) == 11) // encrypted data set
			{
				throw new IOException(MapperUtil.getResourceBundle(jobConf).
										getString("reader.spd.unsupported.encrypted.error.txt"));
			}

			// Each supported bit is cleared in turn, so whatever survives is unsupported. Example:
			// 0x30D passes the encryption check (0x30D & 0xb is 0x9), loses 0x1, 0xC, 0x100 and
			// 0x200, and ends at 0. By contrast, 0x310 keeps 0x10 and fails below.
			if ((reason_code & 0x00000001) == 0x00000001) 
			{
				reason_code = reason_code & ~0x00000001;
			}
			if ((reason_code & 0x0000000C) == 0x0000000C) 
			{
				reason_code = reason_code & ~0x0000000C;
			}
			if ((reason_code & 0x00000100) == 0x00000100) 
			{
				reason_code = reason_code & ~0x00000100;
			}
			if ((reason_code & 0x00000200) == 0x00000200) 
			{
				reason_code = reason_code & ~0x00000200;
			}
			
	        if ( reason_code != 0) 
	        {
    			// The message carries the original dsrvico, not the leftover bits.
    			String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).
					    		getString("reader.spd.unsupported.feature.error.txt"), dsrvico);
				throw new IOException(msgDetail);
	        }
		}

		readBytes(4);  // BOGO_END bytes

		odsHeadVersion = readInt();
		odsHeadLength = readInt();
	
		clientID = readInt(); 
		skip(16); // rsv1
		skip(16); // clockhex16
		skip(4);  // cpulvl
		skip(4);  // numcpus
		skip(16); // owner
		skip(16); // machine
		skip(16); // operatingSystem
		skip(16); // machept

		encrypttype  = readInt(); 
		encryptmode  = readInt();
		encrypttime  = readLong();
		encryptvalid = readBytes(12);
		skip(136);
	
		// The offsets are read first because every later step in initialize needs them:
		// readXOEHead, readNameStrs and the FIDs all use these values.
		DA_DSFMETAFIB = readLong();
		DA_DSFXOEHEAD = readLong();
	   	DA_DSFNAMESTR = readLong();
		DA_DSFIDXHEAD = readLong();
		DA_DSFDATAFIB = readLong();
		DA_DSFDELMAP  = readLong();
		DA_DSFSORT    = readLong();
		DA_DSFVBHEAD  = readLong();
		DA_DSFXCHEAD  = readLong();
		DA_DSFSTRPHEAD = readLong();
		DA_DSFVARSTAT  = readLong();
		DS_DSFCONSTRAINT = readLong();
		DA_DSFISTATS     = readLong();
		DA_DSFCOLCKY     = readLong();
		DA_DSFVDFHOLE    = readLong();
		DA_DSFVDF        = readLong();
		DA_DSFVDFVBHEAD  = readLong();

		// the meta FID is read but not kept
	    new FID(DA_DSFMETAFIB, this);
		m_datafid = new FID(DA_DSFDATAFIB, this);

		// readXOEHead must run before readNameStrs, because it sets pub_nvar, the number of
		// NameStr entries read.
		readXOEHead();
		readNameStrs();

		// The VDF FID is built at its own offset and then looks up file sizes through the reader's
		// file system.
		m_vdf = new VDF(DA_DSFVDF, this);
		m_vdf.lookupFileSizes(m_fs);
	}

	/**
	{@inheritDoc}
	*/
	@Override
	public String[] getDPFnames() throws IOException
	{
		// Builds one name per data PDE, in the order the FID's list yields them. With no PDEs it
		// returns an empty array rather than null.
		if(m_datafid.getPDEs().size() > 0)
		{
			String[] retval = new String[m_datafid.getPDEs().size()];
			int i = 0;
			for(PDE datapde : m_datafid.getPDEs())
			{
				retval[i++] = datapde.getFileName();
			}
			return retval;
		}
		else
		{
			return new String[0];
		}
	}

	
    /**
     * A private FID subtype that adds nothing beyond the FID constructor; getVdf exposes it as a
     * plain FID.
     */
    private class VDF extends FID
    {
    	public VDF(long fidlocation, MDFReader reader) throws IOException
    	{
    		super(fidlocation, reader);
    	}
    }

	private void readNameStrs() throws IOException
	{
		// Seeks to the name table first, so the result does not depend on where the previous read
		// stopped. With pub_nvar at 0 the list stays empty.
		seek(DA_DSFNAMESTR);
		NameStr namestr;
		namestrs = new LinkedList<NameStr>();
		for (int i = 0; i < pub_nvar; i++)
		{
			namestr = new NameStr(this);
			namestrs.add(namestr);
		}
	}

	protected void readXOEHead() throws IOException 
	{
		seek(DA_DSFXOEHEAD);
		// version fields, not used
		readInt();
		readInt();

		pub_numobs      = readLong();
		pub_numdelete   = readLong();
		pub_idxsegsize  = readLong();
		// pub_partsize uses readAlignedLong with the header offset rather than readLong, so this
		// read depends on where the header starts.
		pub_partsize    = readAlignedLong(DA_DSFXOEHEAD);
		pub_vdfpartsize = readLong();
		pub_partfactor  = readLong();
		pub_odsreclen   = readInt();
		pub_ioreclen    = readInt();
		pub_obslen      = readInt();
		pub_blocksize   = readInt();
		pub_blockfactor = readInt();
		pub_nvar        = readInt();
		skip(4); // nidxdef
		skip(4); // nidxseg
		skip(8); // firstdataaddr
		skip(4); // firstdatalen
		skip(4); // nindexstrp
		skip(4); // nsortstrp
		skip(4); // nxheadstrp
		pub_credate     = readLong();
		pub_moddate     = readLong();
		skip(4); // date_modifiedfrom1960
		pub_flags       = readInt();
		skip(12); // delwhere
		skip(8); // page0
		skip(8); // firstdpfpage
		skip(8); // freelink
		skip(4); // tblockcount
		skip(4); // unblockedpages
		skip(4); // lastdpfpage
		skip(4); // nobspage
		skip(4); // freepage0
		skip(4); // freedpfpage
		skip(8); // currentdelmap
		skip(8); // deletestack
		skip(4); // mdf_part_num
		skip(4); // rsv2
		// These two ints end the XOE header; pub_tcvarchar is the value getTCVarchars returns.
		pub_tcchar    = readInt();
		pub_tcvarchar = readInt();

	}

	/**
	 * LinkedList lookup walks the list, so cost grows with the index. An index outside 0 to
	 * pub_nvar-1 throws IndexOutOfBoundsException.
	 */
	public NameStr getNameStr(int index)
	{
		return namestrs.get(index);
	}

	public FID getVdf()
	{
		return m_vdf;
	}

	/**
	 * Returns the reader's own list, so any change a caller makes is also seen by getNameStr.
	 */
	public LinkedList<NameStr> getNameStrs()
	{
		return namestrs;
	}
}
