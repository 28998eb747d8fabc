import ddf.minim.AudioInput;
import ddf.minim.Minim;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import processing.core.PApplet;
import processing.net.Client;
import processing.net.Server;

public class SoundServer4 extends PApplet {

  Minim minim; // minim object
  AudioInput in; // audio input
  Server s;// network server
  ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
  DataOutputStream dataOut = new DataOutputStream(byteOut);

  /**
   * This flag is shared by all clients. Once it is set, write() broadcasts to every connected
   * client.
   */
  Boolean okToSend = false;

  public void setup() {
    size(100, 100, JAVA2D);

    s = new Server(this, 4444); // Start a simple server on a port
    minim = new Minim(this);
    minim.debugOn();

    // minim.getLineIn() returns an AudioInput representing
    // the current input buffer as a stereo line-in recording
    in = minim.getLineIn(Minim.STEREO, 512);
  }

  public void draw() {

    // check to see if their is a connection
    Client client = s.available();

    // if the connection is not null, then it is true
    if (client != null) {

      try {

        ByteArrayInputStream byteIn = new ByteArrayInputStream(client
        .readBytes());
        DataInputStream dataIn = new DataInputStream(byteIn);
        // readUTF expects a 2-byte length prefix. A message with a short or missing prefix throws,
        // and the client is dropped.
        String msg = dataIn.readUTF();
        println(msg);

        okToSend = true;

      }
      catch (IOException ioe) {
        // Disconnect only this client. Any other connected clients keep their connections.
        s.disconnect(client);
        // Stop sending after a failed read. The flag only turns true again on a later successful
        // message.
        okToSend = false;
        println("error: " + ioe);
      }
    }

    // the server only writes to the client if the client has sent
    // data first.  If you want the client to connect, but not send
    // anything, then this by itself will not work.
    if (okToSend) {
      try {
        // left channel first
        for (int i = 0;  i < 512; i++) 
        {
          dataOut.writeFloat(in.left.get(i));
        }
        // then the right
        for (int i = 0;  i < 512; i++) 
        {
          dataOut.writeFloat(in.right.get(i));
        }
        // Each frame sends 4096 bytes: 512 left then 512 right samples, each a 4-byte big-endian
        // float, which is 1024 floats in all.
        s.write(byteOut.toByteArray());
        // Reset after sending so the next frame starts with an empty buffer and doesn't resend old
        // samples.
        byteOut.reset();
        dataOut.flush();
      }
      catch (IOException ioe) {
        println("error: " + ioe);
      }
    }
  }



  @Override
  public void stop()
  {
    // always close Minim audio classes when you are done with them
    in.close();
    minim.stop();

    super.stop();
  }

  static public void main(String args[]) {
    PApplet.main(new String[] { 
      "--bgcolor=#ffffff", "SoundServer4"
    });
  }
}
