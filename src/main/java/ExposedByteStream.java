/*
 * ByteArrayOutputStream that returns its internal buffer and count without copying; only the first
 * getCount() bytes of getBuffer() were written.
 */
import java.io.ByteArrayOutputStream;

public final class ExposedByteStream extends ByteArrayOutputStream {
   public ExposedByteStream(int size) {
      super(size);
   }

   public final byte[] getBuffer() {
      return this.buf;
   }

   public final int getCount() {
      return this.count;
   }
}
