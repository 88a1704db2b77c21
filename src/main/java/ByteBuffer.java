/*
 * Reads big-endian primitives and UTF strings from a slice of a byte array through a
 * DataInputStream, and writes through output only when not in read mode. End of data is rethrown
 * unchecked via sneakyThrow, so a truncated read stops the caller. Other IOExceptions turn into 0,
 * false or null, and write failures are dropped.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class ByteBuffer {
   boolean reading;
   int length;
   int offset;
   private DataInputStream input;
   DataOutputStream output;
   byte[] data;
   ByteArrayOutputStream buffer;

   ByteBuffer() {
   }

   /**
    * Builds a read-mode buffer over bytes[start .. start+count); offset and length record that
    * slice, and data keeps the whole array.
    */
   public static ByteBuffer wrap(byte[] bytes, int start, int count) {
      ByteBuffer result = new ByteBuffer();
      ByteArrayInputStream stream = new ByteArrayInputStream(bytes, start, count);
      result.input = new DataInputStream(stream);
      result.data = bytes;
      result.length = count;
      result.offset = start;
      result.reading = true;
      return result;
   }

   public final int size() {
      // In read mode the size is the wrapped count, however much has been read; otherwise it is
      // the current size of buffer.
      return this.reading ? this.length : this.buffer.size();
   }

   public final boolean readBoolean() {
      boolean value;
      try {
         value = this.input.readBoolean();
      } catch (EOFException e) {
         throw sneakyThrow(e);
      } catch (IOException e) {
         return false;
      }

      return value;
   }

   public final byte readByte() {
      byte value;
      try {
         value = this.input.readByte();
      } catch (EOFException e) {
         throw sneakyThrow(e);
      } catch (IOException e) {
         return 0;
      }

      return value;
   }

   public final int readUnsignedByte() {
      int value;
      try {
         value = this.input.readUnsignedByte();
      } catch (EOFException e) {
         throw sneakyThrow(e);
      } catch (IOException e) {
         return 0;
      }

      return value;
   }

   public final short readShort() {
      short value;
      try {
         value = this.input.readShort();
      } catch (EOFException e) {
         throw sneakyThrow(e);
      } catch (IOException e) {
         return 0;
      }

      return value;
   }

   public final int readInt() {
      int value;
      try {
         value = this.input.readInt();
      } catch (EOFException e) {
         throw sneakyThrow(e);
      } catch (IOException e) {
         return 0;
      }

      return value;
   }

   public final String readUTF() {
      String value;
      try {
         value = this.input.readUTF();
      } catch (EOFException e) {
         throw sneakyThrow(e);
      } catch (IOException e) {
         return null;
      }

      return value;
   }

   public final void writeBoolean(boolean value) {
      // Writes are ignored on a read-mode buffer, and IOExceptions are swallowed.
      if (!this.reading) {
         try {
            this.output.writeBoolean(value);
         } catch (IOException e) {
         }
      }

   }

   public final void writeByte(int value) {
      if (!this.reading) {
         try {
            this.output.writeByte(value);
         } catch (IOException e) {
         }
      }

   }

   public final void writeInt(int value) {
      if (!this.reading) {
         try {
            this.output.writeInt(value);
         } catch (IOException e) {
         }
      }

   }

   // passes the end-of-stream exception on to the caller without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
