/*
 * Runs SoundServer4 end to end against a named pipe that a daemon thread keeps full of one
 * repeated stereo sample, with stdout captured so printed messages can be checked. Clients on
 * local port 4444 send length-prefixed messages and read frames of 1024 floats. The second test
 * expects a malformed message to close only its sender and pause sending until a good client
 * writes again.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundServer4Test {

  static ByteArrayOutputStream printed = new ByteArrayOutputStream();

  @BeforeClass
  public static void start() throws Exception {
    // feed the line-in stand-in 8192 left and -16384 right, little-endian, through a named pipe
    File raw = new File("target/line-in.raw");
    // An existing file at this path would make mkfifo fail.
    raw.delete();
    assertEquals(0, new ProcessBuilder("mkfifo", raw.getPath()).start().waitFor());
    raw.deleteOnExit();
    final RandomAccessFile pipe = new RandomAccessFile(raw, "rw");
    final byte[] block = new byte[4096];
    // Each 4-byte group is left then right as little-endian 16-bit values: bytes 00 20 give 0x2000
    // = 8192, bytes 00 c0 give 0xc000 = -16384.
    for (int i = 0; i < block.length; i += 4) {
      block[i + 1] = 0x20;
      block[i + 3] = (byte) 0xc0;
    }
    Thread feed = new Thread(() -> {
      try {
        while (true) pipe.write(block);
      }
      catch (IOException e) {
      }
    });
    // The writer loops forever, so as a daemon it doesn't keep the JVM alive after the tests.
    feed.setDaemon(true);
    feed.start();
    System.setOut(new PrintStream(printed, true));
    SoundServer4.main(new String[0]);
  }

  static Socket connect() throws Exception {
    // Retries for about 20 seconds (100 sleeps of 200 ms) while the server comes up, then rethrows
    // the last failure.
    for (int i = 0; ; i++) {
      try {
        Socket s = new Socket("localhost", 4444);
        s.setSoTimeout(10000);
        return s;
      }
      catch (IOException e) {
        if (i == 100) throw e;
        Thread.sleep(200);
      }
    }
  }

  static void assertFed(Socket s) throws IOException {
    DataInputStream in = new DataInputStream(s.getInputStream());
    float[] frame = new float[1024];
    for (int n = 0; n < 300; n++) {
      // frames before the line-in's first read, or during it, hold silence
      boolean silent = false;
      // Uses |= rather than || so all 1024 floats are read even after a zero, keeping the stream
      // aligned to frame boundaries.
      for (int i = 0; i < 1024; i++) silent |= (frame[i] = in.readFloat()) == 0;
      if (silent) continue;
      // 8192/32768 = 0.25 and -16384/32768 = -0.5, so the first 512 floats carry the left channel
      // and the rest the right.
      for (int i = 0; i < 1024; i++) assertEquals(i < 512 ? 0.25f : -0.5f, frame[i], 0);
      return;
    }
    fail("no frame of the fed samples");
  }

  @Test
  public void streamsLineInToEveryClient() throws Exception {
    Socket talker = connect(), listener = connect();
    new DataOutputStream(talker.getOutputStream()).writeUTF("hello");
    assertFed(talker);
    assertFed(listener);
    assertTrue(printed.toString().contains("hello"));
  }

  @Test
  public void shortMessageDropsThatClientAndStopsSending() throws Exception {
    Socket good = connect(), bad = connect();
    new DataOutputStream(good.getOutputStream()).writeUTF("first");
    assertFed(good);
    bad.getOutputStream().write(0); // half a length prefix
    // Drains the bad socket until the server closes it, failing if 2^20 bytes arrive first.
    for (int n = 0; bad.getInputStream().read() >= 0; n++) assertTrue(n < 1 << 20);
    // sending stops: the good client's stream goes quiet, and stays open
    good.setSoTimeout(1000);
    // Buffered data is read off; the test passes only once a read blocks for the full second.
    assertThrows(SocketTimeoutException.class, () -> {
      for (int n = 0; good.getInputStream().read() >= 0; n++) assertTrue(n < 1 << 20);
    });
    // A new complete message must bring fed frames back.
    new DataOutputStream(good.getOutputStream()).writeUTF("again");
    assertFed(good);
  }
}
