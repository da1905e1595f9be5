/*
 * Thread that closes an HTTP connection and its output and input streams through BaseScreen's
 * static helpers; the caller fills the three fields before start().
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

final class ConnectionCloser extends Thread {
   HttpConnection connection;
   OutputStream output;
   InputStream input;

   ConnectionCloser() {
   }

   public final void run() {
      BaseScreen.close(this.connection);
      BaseScreen.close(this.output);
      BaseScreen.closeStream(this.input);
   }
}
