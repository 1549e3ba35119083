package com.ralnoro.access.hadoop.ep.client;

import com.ralnoro.access.hadoop.ep.model.InputData;
import com.ralnoro.hadoop.ep.InputChannel;

import java.io.IOException;

/**
 * Supplies input data blocks to the embedded process and reads data from an input channel.
 */
public interface DataBlockReaderInterface {
  public InputData getDataBlock(int blocksize) throws IOException;
  public void readData(InputChannel channel) throws IOException;
  //A boolean function to indicate whether the current implementation supports input data serializer.
  public boolean isSupportInputSerializer();
}
