package net.os10000.bldsys.app_dsync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/***  <tt>ObjectStream</tt>
 * <p>
 * Serializes objects into an in-memory <tt>ObjectOutputStream</tt> and
 *   writes the collected bytes to the underlying <tt>OutputStream</tt>
 *   in one piece on <tt>close()</tt>.
 * <p>
**/
public class ObjectStream {
  private OutputStream os;
  private ByteArrayOutputStream baos;
  private ObjectOutputStream oos;
  /**
   * baos is null after close(), so every later call fails here.
   */
  private void check_ex() throws IOException {
    if (baos == null) {
      throw new IOException(
          "net.os10000.bldsys.lib_zipstream.ObjectStream: we're closed.");
    }
  }
  
  /**  <tt>ObjectStream</tt>
   * <p>
   * Basic constructor
   * <p>
  **/
  public ObjectStream(OutputStream o) throws IOException {
    os = o;
    baos = new ByteArrayOutputStream();
    oos = new ObjectOutputStream(baos);
  }

  /**  <tt>close()</tt>
   * <p>
   * Close it.
   * <p>
  **/
  public void close() throws IOException {
    check_ex();
    // oos must be closed first so its buffered data reaches baos before toByteArray.
    oos.close();
    oos = null;
    // The target stream is written but not closed; the caller owns it.
    os.write(baos.toByteArray());
    // Marks the stream closed, so a second close() throws.
    baos = null;
  }

  /**  <tt>writeObject(Object o)</tt>
   * <p>
   * Same semantics as <tt>ObjectOutputStream.writeObject(Object o)</tt>.
   * <p>
  **/
  public void writeObject(Object o) throws IOException {
    check_ex();
    oos.writeObject(o);
  }
}
