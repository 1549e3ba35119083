/*
 * Starts a one-datanode MiniDFSCluster with permission checks off, points WebHdfsClient at the
 * namenode's HTTP port under /webhdfs/v1, writes 20000 random bytes to /w/data.bin and compares
 * what open returns byte for byte. 20000 bytes are more than two 8 KB chunks, so the write takes a
 * CREATE and at least two APPENDs.
 */
package com.ralnoro.hadoop.ep.client;

import static org.junit.Assert.assertArrayEquals;

import com.ralnoro.hadoop.ep.security.CipherInfo;

import java.io.ByteArrayInputStream;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Writes a file of more than one 8 KB chunk through the minicluster's WebHDFS: a CREATE and APPENDs, then reads it back. */
public class WebHdfsClientTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 120000)
  public void writesAFileInChunksAndReadsItBack() throws Exception {
    // Puts the cluster's storage under the temporary folder.
    System.setProperty("test.build.data", tmp.getRoot().getPath());
    Configuration conf = new Configuration();
    conf.setBoolean("dfs.permissions.enabled", false);
    MiniDFSCluster dfs = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
    try {
      dfs.waitActive();
      WebHdfsClient client = WebHdfsClient.create()
          .setRestUrl("http://127.0.0.1:" + dfs.getNameNode().getHttpAddress().getPort() + "/webhdfs/v1")
          .setUsername("user").setPassword(new CipherInfo("secret"));
      byte[] data = new byte[20000];
      // The fixed seed 7 gives the same bytes on every run.
      new Random(7).nextBytes(data);
      client.writeToFile(new ByteArrayInputStream(data), "/w/data.bin");
      assertArrayEquals(data, client.open("/w/data.bin").readAllBytes());
    } finally {
      dfs.shutdown();
    }
  }
}
