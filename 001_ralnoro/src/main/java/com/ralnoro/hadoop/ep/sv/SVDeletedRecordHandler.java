package com.ralnoro.hadoop.ep.sv;

import com.ralnoro.hadoop.ep.spd.SPDMDFReader;
import com.ralnoro.hadoop.ep.sv.mdf.MDFReader;
import com.ralnoro.hadoop.ep.versa.VersaMDFReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import javax.activation.UnsupportedDataTypeException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;

/**
 * 
 * 
 * SVDeletedRecordHandler - provides index functionality to determine if an SPDS
 * record should be excluded because it has been the deleted via a delete update.
 * 
 * A single instance of this class should be associated with one partition of an
 * SPDS. That is the file statement/InputSves_mdffile value should represent a
 * single partition.
 * 
 */
public class SVDeletedRecordHandler
{

    /**
     * An array used to extract a bit value from an integer
     */
    private final static long[] RECORD_MASK = new long[] { 0x80000000L,
            0x40000000L, 0x20000000L, 0x10000000L, 0x08000000L, 0x04000000L,
            0x02000000L, 0x01000000L, 0x00800000L, 0x00400000L, 0x00200000L,
            0x00100000L, 0x00080000L, 0x00040000L, 0x00020000L, 0x00010000L,
            0x00008000L, 0x00004000L, 0x00002000L, 0x00001000L, 0x00000800L,
            0x00000400L, 0x00000200L, 0x00000100L, 0x00000080L, 0x00000040L,
            0x00000020L, 0x00000010L, 0x00000008L, 0x00000004L, 0x00000002L,
            0x00000001L

    };

    /**
     * Map containing data about records deleted via updates. Key is the first
     * record number described by the integer array. Each int in the array
     * describes 32 records, with the first int describing a consecutive range
     * starting from the key.
     */
    private final NavigableMap<Long, int[]> deletedRecordMap;

    /**
     * Offset of the first record the instance can evaluate
     */
    private final long startingRecordNumber;

    /**
     * Values used to avoid searching the map for recently evaluated values
     */
    int[] currentMap; // map used for currentRange
    long currentRange = -1L; // highest record number currentMap can be used on
    long mapSetRecordNumber = -1L; // first record represented on currentMap

    /**
     * Returns a handler covering all records of the given MDF file.
     */
    public static SVDeletedRecordHandler getHandler(JobConf jobConf, String mdfFile)
            throws IOException
    {
        // Record numbers start at one; -1 asks for every record to the end of the file, and no DPF
        // adjustment is made.
        return getHandler(jobConf, 1L, -1L, mdfFile, null);
    }

    
    /**
     * Reads the deleted row bit map part of the MDF file and returns an object
     * that can be used to determine if data at a specific record offset has
     * been deleted.
     * 
     * The firstObservation and observationCount parameters are used to specify
     * the range of records to use when determining if a record is deleted. This
     * is to conserve memory and processing. For input files, the range should
     * be derived from the splits being processed.
     * 
     * @param jobConf
     *            job configuration
     * @param firstObservation
     *            first record number (starting at one) this file processes
     * @param observationCount
     *            Number of observations to be read, -1 to read to the last of
     *            the file.
     * @param mdfFile
     *            MDF file to read
     * @param dpfFile
     *            DPF file being processed, or null
     * @throws IOException
     */
    public static SVDeletedRecordHandler getHandler(JobConf jobConf, long firstObservation, long observationCount, String mdfFile, String dpfFile) throws IOException
    {
      MDFReader mdfReader = new SPDMDFReader(mdfFile, jobConf);
      return getHandler(mdfReader, jobConf, firstObservation, observationCount, mdfFile, dpfFile);
    }
    
    
    /**
     * Reads the deleted row bit map part of the MDF file and returns an object
     * that can be used to determine if data at a specific record offset has
     * been deleted.
     * 
     * The firstObservation and observationCount parameters are used to specify
     * the range of records to use when determining if a record is deleted. This
     * is to conserve memory and processing. For input files, the range should
     * be derived from the splits being processed.
     * 
     * @param jobConf
     *            job configuration
     * @param firstObservation
     *            first record number (starting at one) this file processes
     * @param observationCount
     *            Number of observations to be read, -1 to read to the last of
     *            the file.
     * @param mdfFile
     *            MDF file to read
     * @param dpfFile
     *            DPF file being processed, or null
     * @throws IOException
     */
    public static SVDeletedRecordHandler getVersaHandler(JobConf jobConf, long firstObservation, long observationCount, String mdfFile, String dpfFile) throws IOException
    {
      MDFReader mdfReader = new VersaMDFReader(mdfFile, jobConf);
      return getHandler(mdfReader, jobConf, firstObservation, observationCount, mdfFile, dpfFile);
    }
    
    
    public static SVDeletedRecordHandler getHandler(MDFReader mdfReader, JobConf jobConf, long firstObservation, long observationCount, String mdfFile, String dpfFile)
    throws IOException
    {

      // Throws before any other reads, and the reader is not closed on this path.
      if (mdfReader.isCompressed() || mdfReader.isEncrypted()
                || mdfReader.isPasswordProtected())
        {
            throw new UnsupportedDataTypeException();
        }
        //
        // Read the deleted record address out of the MDF file header
        // If it isn't specified - there are no deleted records
        //
        long deletedMapHead = mdfReader.getDA_DSFDELMAP();
        // -1 means the header has no deleted-record map, so nothing in any range is deleted.
        if (deletedMapHead == -1L)
        {
            mdfReader.close();
            return new SVDeletedRecordHandler(firstObservation);
        }
        
        if (dpfFile != null)
        {
        /*
         *  If we are using an MDF file different than the DPF file, we need
         *  to find the one record start and end points for the DPF.  We start with a count of 
         *  records in the previous DPF files.
         */
            firstObservation = getAdjustedStart(dpfFile, mdfReader, firstObservation, jobConf);
        }
        // Inclusive end; e.g. first 5 and count 10 give last 14.
        long lastObservation = (observationCount == -1L) ? mdfReader
                .getNumberOfObservations() : firstObservation +  observationCount - 1;

        //
        // We are only interested in records between firstOberservation and
        // lastOberservation
        // which may only be a subset.
        // The bit map contains one bit for each record across the whole file
        //

        // This will hold the bit maps we read in..
        ArrayList<BitMapHolder> holder = new ArrayList<BitMapHolder>();

        //
        // We are born big and have nothing, so we get storage for only one
        // allocation record, then link to another if needed
        //
        mdfReader.seek(deletedMapHead + 16);
        int bitmapBytes = mdfReader.readInt();
        int numInts = bitmapBytes / 4;
        // The first directory block address; -1 ends the chain of directory blocks below.
        long dmpdirOff = mdfReader.readAlignedLong(deletedMapHead);
        // Every bitmap covers the same number of records: 32 per int, e.g. 64 bytes gives 16 ints
        // and 512 records.
        long obsCount = numInts * 32;
        //
        // Loop over all the directory entries to locate the range of entries.
        //
        while (dmpdirOff != -1)
        {
            mdfReader.seek(dmpdirOff + 8);
            // Read before the entries, since the entries follow in the stream and the next block
            // is visited only after this one is done.
            long nextDmpdirOff = mdfReader.readAlignedLong(dmpdirOff);
            mdfReader.skip(4); // deleted count
            int numAlloc = mdfReader.readInt();
            long[] bitMapAddrs = new long[numAlloc];
            long[] startingRecords = new long[numAlloc];
            // read a directory block
            for (int i = 0; i < numAlloc; i++)
            {
                bitMapAddrs[i] = mdfReader.readLong();
                startingRecords[i] = mdfReader.readLong();
            }
            // read bit maps from one directory block
            for (int i = 0; i < numAlloc; i++)
            {
                long bitMapAddr = bitMapAddrs[i];
                long bitMapFirstObs = startingRecords[i];
                long bitMapLastObs = bitMapFirstObs + obsCount - 1;

                // Only read the bitmap if it might contain a deleted record we
                // need to know.
                if (!(lastObservation < bitMapFirstObs || firstObservation > bitMapLastObs))
                {
                    processBitMap(mdfReader, holder, bitMapAddr, numInts, bitMapFirstObs,
                            bitMapLastObs, obsCount, firstObservation,
                            lastObservation);
                }
            }
            dmpdirOff = nextDmpdirOff;

        }
        mdfReader.close();
        //
        // If we have no data - it means that the entire range we need
        // doesn't have any deleted rows.
        // In such case set the bitmap to null so the isRecordDeleted method
        // will take a shortcut
        //
        if (holder.size() == 0
                || (holder.size() == 1 && holder.get(0).ints == null))
        {
            return new SVDeletedRecordHandler(firstObservation);
        }
        return new SVDeletedRecordHandler(holder,firstObservation);

    }

    private static long getAdjustedStart(String dpfFile, MDFReader mdfReader, long firstObservation, JobConf conf)
    throws IOException
    {
      String [] dpfFiles = mdfReader.getDPFnames();
      long skippedRecords = 0L;
      // Each DPF file's record count is its byte length divided by this record length, with any
      // remainder dropped.
      long recLen = mdfReader.getPub_odsreclen();
      boolean found = false;
      for (String dpf: dpfFiles)
      {
        if (dpfFile.equals(dpf))
        {
          firstObservation += skippedRecords;
          found = true;
          break;
        }
        Path path = new Path(dpf);
        FileSystem fs = path.getFileSystem(conf);
        FileStatus fstat = fs.getFileStatus(path);
        long fileLen = fstat.getLen();
        long fileRecCnt = fileLen / recLen;
        skippedRecords += fileRecCnt;
      }
      if (! found)
      {
        // The DPF file must appear in the MDF's own list, or its start offset cannot be known.
        throw new FileNotFoundException(dpfFile);
      }
      return firstObservation;
    }
    
    /**
     * Examine a bit map subset of the entire bitmap set. Collect runs of
     * non-zero bitmap values into holder objects; blocks with no bits on are
     * not saved.
     * 
     * @throws IOException
     */
    private static void processBitMap(MDFReader mdfReader, ArrayList<BitMapHolder> holder, long bitMapAddr,
            int totalInts, long bitMapFirstObs, long bitMapLastObs,
            long obsCount, long firstObservation, long lastObservation)
            throws IOException
    {
        long intSkip = 0;
        long byteSkip = 0;
        long startingRecord = bitMapFirstObs;

        // if our first of interest is not the first of this bit map, start in
        // the middle.
        if (bitMapFirstObs < firstObservation)
        {
            // skip to the first record we care about in this bit map.
            long skip = firstObservation - bitMapFirstObs; // record not needed
            // Skips whole ints only, so the first kept int may still cover up to 31 records before
            // firstObservation; e.g. a skip of 70 gives 2 ints, 8 bytes, and a start 64 records
            // in.
            intSkip = skip / 32;
            byteSkip = intSkip * 4;
            startingRecord = bitMapFirstObs + 32 * intSkip;
            totalInts -= intSkip;
        }
        // If we last of interest is not the last of this bit map, skip a some
        // on the end of this bitmap
        if (lastObservation > bitMapLastObs)
        {
            intSkip = 0;
        } else
        {
            // Likewise trims only whole ints from the tail, keeping up to 31 records past
            // lastObservation.
            intSkip = (bitMapLastObs - lastObservation) / 32;
            totalInts -= intSkip;
        }

        mdfReader.seek(bitMapAddr + byteSkip);

        //
        // Collect the bits from 32 record bit map blocks into arrays so
        // we can locate a consecutive set of records that will be used as the
        // keys in the tree map.
        //
        boolean usedPrevious = false;
        BitMapHolder currentHolder = null;
        // Each int read advances startingRecord by 32 whether or not it is kept, so holder start
        // numbers stay aligned to the bitmap.
        while (totalInts-- > 0)
        {
            int map = mdfReader.readInt();
            // A zero int ends the current run; the next non-zero int starts a new holder at its
            // own record number.
            if (map == 0)
            {
                usedPrevious = false;
            } else
            {
                if (usedPrevious && !currentHolder.add(map))
                {
                    // Can't fit into current array, so start the next
                    usedPrevious = false;
                }
                if (!usedPrevious)
                {
                    currentHolder = new BitMapHolder(startingRecord);
                    currentHolder.add(map);
                    usedPrevious = true;
                    // the bitMapHolder has sufficient received to justify be
                    // saved
                    holder.add(currentHolder);
                }
            }
            startingRecord += 32;
        }
    }

    /**
     * Query to determine if SPDS data record is no longer available.
     * 
     * Only records wthin the observation range specified on object construction
     * can tested. So if you specify a range of 10 and the first observation
     * is five, only observations 5 to 14 can be tested.
     * 
     * @param recordNumber
     *            number of record to test.
     * @return true if record is no longer available.
     */
    public boolean isRecordDeleted(long recordNumber)
    {
        if (deletedRecordMap == null)
        {
            return false;
        }
        
        // If outside the current range, find a suitable range to use
        if (recordNumber > currentRange || recordNumber < mapSetRecordNumber )
        {
            // Find the map with a starting record number at or before the
            // requested record.
            Map.Entry<Long, int[]> entry = deletedRecordMap.floorEntry(recordNumber);
            if (entry == null)
            {
                // The record precedes every stored range, so it cannot be deleted.
                currentMap = null;
                currentRange = -1L;
                mapSetRecordNumber = -1L;
                return false;
            }
            currentMap = entry.getValue();
            mapSetRecordNumber = entry.getKey();

            if (currentMap != null)
            {
                // this bitmap looks at a set of contiguous records starting at
                // mapSetRecordNumber.
                // Should address more than one bitmap if needed.. That is, the
                // record we are looking for may be in the next one
                long includedRecords = 32 * currentMap.length;
                // E.g. a map starting at 101 with 3 ints covers records 101 to 196.
                currentRange = mapSetRecordNumber + includedRecords - 1;
            } else
            {
                // The above entry marks a gap; the range ends before the
                // next entry, if there is one
                Map.Entry<Long, int[]> entry2 = deletedRecordMap.higherEntry(recordNumber);
                if ( entry2 != null)
                {
                    long nextEntry = entry2.getKey();
                    // A null entry marks a gap with no deletions that lasts until the next stored
                    // key.
                    currentRange = nextEntry - 1;
                }
                else
                {
                    // somewhere in the last 32 records defined by this bitmap
                    currentRange = mapSetRecordNumber + 32 -1;
                }
                
            }
        }

        if (currentMap == null)
        {
            // The bit map was null, so the record can't be deleted
            return false;
        }
        // The cast assumes the record lies within currentRange, which keeps the offset small
        // enough for an int and within the array.
        int offset = (int) (recordNumber - mapSetRecordNumber);
        int whichInt = offset / 32; // 0 to n
        int deletedMask = currentMap[whichInt];
        // Bit 0 of the offset is the int's most significant bit: offset 0 tests 0x80000000 and
        // offset 31 tests 0x00000001.
        long recordMask = RECORD_MASK[offset % 32];
        return ((deletedMask & recordMask) != 0);
    }

    /**
     * private constructor - use getHandler static method to obtain
     * a Handler
     * 
     * @param holders
     * @throws IOException
     */
    private SVDeletedRecordHandler(ArrayList<BitMapHolder> holders, long firstObservation)
            throws IOException
    {
        startingRecordNumber = firstObservation;
        Collections.sort(holders);
        int holderCount = holders.size();
        deletedRecordMap = new TreeMap<Long, int[]>();
        BitMapHolder currentHolder = holders.get(0);
        for (int i = 1; i < holderCount; i++)
        {
            BitMapHolder holder = holders.get(i);
            // Holders are adjacent only when the next starts just past the current last record;
            // otherwise the gap is recorded with a null entry.
            if (holder.startingRecordNumber == currentHolder.lastRecordNumber + 1L)
            {
                // this one follows last, try to add it to the same set of
                // arrays.
                if (!currentHolder.add(holder.ints))
                {
                    // just use the current one.
                    addToNavMap(currentHolder,false);
                    currentHolder = holder;
                }
                /* otherwise the currentHolder is expanded, continue the loop */
            } else
            {
                addToNavMap(currentHolder,true);
                currentHolder = holder;
            }
        }
        // don't forget the current one..
        addToNavMap(currentHolder,true);
    }

    /**
     * Constructor for deleted record handler object. Called when no
     * deleted rows exists for the range.
     * 
     * @param firstObservation
     */
    protected SVDeletedRecordHandler(long firstObservation)
    {
        this.startingRecordNumber = firstObservation;
        // A null map makes isRecordDeleted return false for every record.
        this.deletedRecordMap = null;
    }

    /**
     * Retrieves the first record number this object can process.
     * 
     * @return first record number handled by the object.
     */
    public long getStartingRecord()
    {
        return startingRecordNumber;
    }

    /**
     * Adds the holder's bitmap and a null entry marking the end of its range.
     */
    private void addToNavMap(BitMapHolder currentHolder, boolean addNullMap)
    {

        // add the element
        int[] value = currentHolder.getIntArray();
        Long key = new Long(currentHolder.startingRecordNumber);
        deletedRecordMap.put(key, value);
        // add the gap
        deletedRecordMap.put(currentHolder.lastRecordNumber + 1, null);
    }

    /**
     * Small storage class for sorting
     */
    private static class BitMapHolder implements Comparable<BitMapHolder>
    {
        long startingRecordNumber;
        long lastRecordNumber;
        ArrayList<Integer> ints;

        public BitMapHolder(long start)
        {
            ints = new ArrayList<Integer>();
            startingRecordNumber = start;
            // An empty holder ends one record before its start, so each add moves the end forward
            // by 32.
            lastRecordNumber = startingRecordNumber - 1;
        }

        public int[] getIntArray()
        {

            int intCount = ints.size();
            int[] intArray = new int[intCount];
            for (int i = 0; i < intCount; i++)
            {
                intArray[i] = ints.get(i);
            }
            return intArray;
        }

        public boolean add(ArrayList<Integer> otherInts)
        {
            // The two sizes are summed as ints, so the total can wrap before the comparison is
            // made.
            if (ints.size() + otherInts.size() > Integer.MAX_VALUE)
            {
                return false;
            }

            for (Integer i : otherInts)
            {
                ints.add(i);
                lastRecordNumber += 32;
            }
            return true;
        }

        public boolean add(int map)
        {
            if (ints.size() == Integer.MAX_VALUE)
            {
                return false;
            }

            ints.add(map);
            lastRecordNumber += 32;
            return true;
        }

        /**
         * Used to sort array of bit maps.
         */
        @Override
        public int compareTo(BitMapHolder o)
        {
            if (startingRecordNumber > o.startingRecordNumber)
            {
                return 1;
            }
            if (startingRecordNumber < o.startingRecordNumber)
            {
                return -1;
            }
            return 0;
        }

    }

}
