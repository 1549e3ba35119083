package com.ralnoro.hadoop.ep.sv.mdf;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.hadoop.fs.FileSystem;

/**
 * Header of one file entry, read field by field from the reader's stream; it owns the list of PDE
 * entries that follow the header.
 */
public class FID {
	
	protected int dr_version;
	private int fid_hdr_length;
	private long fid_overflow;
	private long fid_filesize;
	private int fid_modtime;
	private int fid_revision;
	private int fid_hipath;
	private int fid_pdesize;
	private int fid_numpde;
	private int fid_topused;
	private int fid_botused;
	private int fid_numstripes;
	private int fid_creflags;
	private int fid_namelen;
	
	private LinkedList<PDE> pdes;

	@Override
	public String toString() {
		return "FID [dr_version=" + dr_version + ", fid_hdr_length="
				+ fid_hdr_length + ", fid_overflow=" + fid_overflow
				+ ", fid_filesize=" + fid_filesize + ", fid_modtime="
				+ fid_modtime + ", fid_revision=" + fid_revision
				+ ", fid_hipath=" + fid_hipath + ", fid_pdesize=" + fid_pdesize
				+ ", fid_numpde=" + fid_numpde + ", fid_topused=" + fid_topused
				+ ", fid_botused=" + fid_botused + ", fid_numstripes="
				+ fid_numstripes + ", fid_creflags=" + fid_creflags
				+ ", fid_namelen=" + fid_namelen
				+ " pdes = " + pdes
				+ "]";
	}

	/**
	 * Builds a FID from a location in a data stream
	 * @param fidlocation the startin offset of the FID in the input stream
	 * @param reader reader to be used
	 * @throws IOException if an I/O exception occurs
	 */
	public FID(long fidlocation, MDFReader reader) throws IOException {
		
		// Any negative location means there is no FID; all fields stay zero and pdes stays null,
		// so size() returns 0 and getPDEs() returns null.
		if (fidlocation <= -1L) {
			return;
		}
		// Pointer to the current record
		reader.seek(fidlocation);
	
		// Start reading bytes from this FID.
		dr_version = reader.readInt();
		fid_hdr_length = reader.readInt();
		// The two longs are aligned relative to offset 0 of the stream, not to fidlocation, so
		// padding depends on the absolute position.
		fid_overflow = reader.readAlignedLong(0L);
		fid_filesize = reader.readAlignedLong(0L);
		fid_modtime = reader.readInt();
		fid_revision = reader.readInt();
		fid_hipath = reader.readInt();
		fid_pdesize = reader.readInt();
		fid_numpde = reader.readInt();
		fid_topused = reader.readInt();
		fid_botused = reader.readInt();
		fid_numstripes = reader.readInt();
		fid_creflags = reader.readInt();
		fid_namelen = reader.readInt();
		
		// Add PDE for this FID.
		pdes = new LinkedList<PDE>();
		// A zero or negative count leaves an empty list. Each PDE constructor seeks away to read
		// its name, which is why every iteration seeks back before reading the next entry.
		for (int i=0; i < fid_numpde; i++) {
			// Position ourselves for the next PDE.
			// Each PDE entry is 8 bytes long.
			reader.seek(fidlocation + fid_hdr_length + (i * 8));
			// Name offsets in each PDE are relative to the end of the FID header, so that position
			// is passed as the base.
			pdes.add(new PDE(reader, fidlocation + fid_hdr_length));
		}
		
	}

	/**
	 * Looks up the file size of every PDE in this FID.
	 * @param fs file system holding the PDE files
	 * @throws IllegalArgumentException if a PDE path is invalid
	 * @throws IOException if a file status can't be read
	 */
	public void lookupFileSizes(FileSystem fs) throws IllegalArgumentException, IOException {
		// Guards against the null list left by a negative location.
		if (size() > 0) {
			for (PDE pde : pdes) {
				pde.lookupFileSize(fs);
			}
		}
	}
	
	public LinkedList<PDE> getPDEs() {
		return pdes;
	}
	
	public int size() {
		return (pdes != null ? pdes.size() : 0);
	}
	
}
