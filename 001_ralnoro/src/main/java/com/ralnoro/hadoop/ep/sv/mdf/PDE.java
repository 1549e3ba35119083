package com.ralnoro.hadoop.ep.sv.mdf;

import java.io.IOException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public final class PDE {
	private long        m_fileSize;
	private final int    m_namelength;
	private final int    m_nameOffset;
	private final byte[] m_nameBytes;
	private final String m_nameString;
	private final long   m_fidoffset;
	
    @Override
	public String toString() {
		return "PDE [m_fileSize=" + m_fileSize + ", m_namelength="
				+ m_namelength + ", m_nameOffset=" + m_nameOffset
				+ ", m_nameString=" + m_nameString + ", m_fidoffset="
				+ m_fidoffset + "]";
	}

	// Finds the size of the path in the PDE.
    public void lookupFileSize(FileSystem fs) throws IllegalArgumentException, IOException {
    	
        // The name is used as a file system path; a path that does not exist raises an exception
        // from getFileStatus.
        FileStatus fstat = fs.getFileStatus(new Path(m_nameString));
        
        // The size stays 0 until this lookup runs.
        m_fileSize = fstat.getLen();
    }

    
    /**
     * Creates a new PDE read from the current reader position and the fid offset.
     * @param reader reader to be used
     * @param fidoffset fid offset
     * @throws IOException if an error occurs reading bytes
     */	
    public PDE(MDFReader reader, long fidoffset) throws IOException {
        
        // Base offset that the name offset is added to, as passed by FID.
        m_fidoffset = fidoffset;
        
        // Read the namelength and offset from the stream.
        m_namelength    = reader.readInt();
        m_nameOffset = reader.readInt();
        

        // Position ourselves at the name offset and read the correct number of bytes from there.
        reader.seek(m_fidoffset + m_nameOffset);
                
        // A negative length raises IOException; a length past the end of the stream raises
        // EOFException.
        m_nameBytes = reader.readBytes(m_namelength);
        
        // Uses the reader's wide encoding, so storeRVInfo must have set it before any PDE is
        // built.
        m_nameString = new String(m_nameBytes, reader.getWideEncoding());
        
    }


    public long getFileSize() {
        return m_fileSize;
    }

    public String getFileName() {
		return m_nameString;
	}

}
