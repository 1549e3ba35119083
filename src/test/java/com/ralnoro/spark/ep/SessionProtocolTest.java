/*
 * Checks two wire formats. First, an ExecutionRequest written through one socket's Kryo context is
 * read back intact through the context of the other end of a loopback connection. Second, a
 * SparkEvent written by SessionUtil.writeToSocket into a byte buffer is read back through
 * SafeProtocolInputStream with its type, id and duration unchanged.
 */
package com.ralnoro.spark.ep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralnoro.hadoop.ep.client.ScalaMode;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;
import com.ralnoro.spark.ep.protocol.SafeProtocolInputStream;
import com.ralnoro.spark.ep.protocol.SparkEvent;
import com.ralnoro.spark.ep.protocol.SparkEventType;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SessionProtocolTest {

  @Test
  public void executionRequestReachesTheDriverWithItsModeAndCode() throws Exception {
    // Port 0 picks a free port; the backlog of 1 queues the client's connection, so connecting
    // before accept does not block.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
         Socket session = new Socket(server.getInetAddress(), server.getLocalPort());
         Socket driver = server.accept()) {
      ExecutionRequest request = new ExecutionRequest();
      request.setSourceCode("println(1)".getBytes());
      request.setScalaMode(ScalaMode.SHELL);
      request.setRequestId(7);
      // Each socket gets its own context, so writer and reader share no Kryo state and the bytes
      // alone must carry the mode, id and code.
      KryoContext.getOrCreateKryoContextPerSocket(session).writeInnerProtocolObject(request);

      ExecutionRequest received = (ExecutionRequest) KryoContext.getOrCreateKryoContextPerSocket(driver).readInnerProtocolObject();
      assertEquals(ScalaMode.SHELL, received.getScalaMode());
      assertEquals(7, received.getRequestId());
      assertArrayEquals("println(1)".getBytes(), received.getSourceCode());
    }
  }

  @Test
  public void sparkEventPassesTheListenersSafeStream() throws Exception {
    SparkEvent event = new SparkEvent();
    event.setEventType(SparkEventType.TASKENDED);
    event.setId("12");
    event.setDuration(345L);
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    // Reading wire back only works if writeToSocket flushes the buffered stream, since nothing
    // else here does.
    SessionUtil.writeToSocket(new BufferedOutputStream(wire), event);

    SparkEvent received = (SparkEvent) new SafeProtocolInputStream(new ByteArrayInputStream(wire.toByteArray())).readObject();
    assertEquals(SparkEventType.TASKENDED, received.getEventType());
    assertEquals("12", received.getId());
    assertEquals(345L, received.getDuration());
  }
}
