/*
 * Holds a file system string and a file location string through plain getters and setters, with no
 * checks or derived state.
 */
package com.ralnoro.access.hadoop.ep.metadata;

public class FileInfo {

  /**
   * Both fields start null and keep whatever value, null included, their setters last received.
   */
  private String hdfsFileSystem;
  private String fileLocation;

  public String getHdfsFileSystem() {
    return hdfsFileSystem;
  }

  public void setHdfsFileSystem(String hdfsFileSystem) {
    this.hdfsFileSystem = hdfsFileSystem;
  }

  public String getFileLocation() {
    return fileLocation;
  }

  public void setFileLocation(String fileLocation) {
    this.fileLocation = fileLocation;
  }
}
