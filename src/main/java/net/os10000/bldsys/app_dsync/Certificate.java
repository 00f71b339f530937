package net.os10000.bldsys.app_dsync;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.Signature;
import java.security.SignatureException;

/***  <tt>Certificate</tt>
 * <p>
 * A class for reading, writing and verifying the certificates.
 * <p>
**/
public class Certificate {

  /**
   * Names are one or more runs of letters, digits and '@' joined by single underscores. For
   * example "desk_office" matches, while "_desk", "desk_" and "desk__office" do not.
   */
  public static final String name_syntax = "^[A-Za-z0-9@]+(_[A-Za-z0-9@]+)*$";
  /**
   * A null name throws NullPointerException.
   */
  public static boolean check_name(String name) {
    return name.matches(name_syntax);
  }

  /**
   * Returns null if SHA1withRSA cannot be obtained; the exception is printed, not thrown.
   */
  public static Signature make_sig() {
    Signature res = null;
    try {
      res = Signature.getInstance("SHA1withRSA");
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return res;
  }

  /// The name for which this certificate is intended. 
  public String context_name;
  /// The corresponding public key. 
  public PubKey public_key;
  /// The signature. 
  public byte[] signature;
  /// The signature logic, internal usage only. 
  public Signature sig;

  private Certificate(String context_name, PubKey public_key, byte[] signature) {
    this.context_name = context_name;
    this.public_key = public_key;
    this.signature = signature;
    sig = make_sig();
  }

  /**
   * These are the exact bytes that get signed and verified: name, colon, printable key, in the
   * platform default charset. Changing this format makes existing certificates fail verification.
   */
  private static byte[] byteify(String t_name, PubKey t_public_key) {
    String pk = t_public_key.printable();
    return (t_name + ":" + pk).getBytes();
  }

  /** write this certificate to a stream. **/
  public void write_to_stream(OutputStream os) throws IOException {
    // Fields are written in the order name, key, signature, and make_Certificate(InputStream)
    // reads them back in that order. close() writes the buffered bytes to os but leaves os open.
    ObjectStream obs = new ObjectStream(os);
    obs.writeObject(context_name);
    obs.writeObject(public_key);
    obs.writeObject(signature);
    obs.close();
  }

  /** write a <tt>PrvKey</tt> to a file. 
  *    <br><b>Danger!</b> This function will overwrite the file if it already exists.
  *    <p>This function can be used to write back private keys that have been
  *    loaded by <tt>read_private</tt>.
  *
  **/
  public static void write_private(PrvKey t_private_key, String fn)
    throws IOException
  {
    OutputStream os = new FileOutputStream(fn);
    ObjectOutputStream oos = new ObjectOutputStream(os);
    oos.writeObject(t_private_key);
    oos.close();
  }


  /** read me a <tt>PrvKey</tt> from a file.
  *
  **/
  public static PrvKey read_private(String fn)
    throws IOException
          ,ClassNotFoundException
  {
    FileInputStream is = new FileInputStream(fn);
    ObjectInputStream ois = new ObjectInputStream(is);
    PrvKey private_key = (PrvKey)ois.readObject();
    ois.close();
    return private_key;
  }


  /**  <tt>make_Certificate(InputStream is)</tt>
   * <p>
   *  Make me a certificate by reading it from a stream.
   * <p>
  **/
  public static Certificate make_Certificate(InputStream is) throws IOException,
      ClassNotFoundException,
      SignatureException {
    ObjectInputStream ois = new ObjectInputStream(is);
    // The filter must be set before the first readObject. It admits PubKey and rejects every other
    // class matched by the pattern.
    ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(PubKey.class.getName() + ";!*"));
    String t_name = (String)ois.readObject();
    PubKey t_public_key = (PubKey)ois.readObject();
    byte[] t_signature = (byte[])ois.readObject();
    /* Safety net, verify consistency. */
    Certificate res = new Certificate(t_name, t_public_key, t_signature);
    // The signature is checked with the certificate's own key, so this proves only that name, key
    // and signature belong together.
    if (!res.verify_array(byteify(t_name, t_public_key))) {
      throw new SignatureException("inconsistent Certificate '" +
          t_name + "'");
    }
    return res;
  }

  /**  <tt>make_Certificate(String fn)</tt>
   * <p>
   *  Make me a certificate by reading it from a file.
   * <p>
  **/
  public static Certificate make_Certificate(String fn) throws IOException,
      ClassNotFoundException,
      SignatureException {
    InputStream is = new FileInputStream(fn);
    Certificate res = make_Certificate(is);
    is.close();
    return res;
  }

  /**  <tt>make_Certificate(String t_name, ...)</tt>
   * <p>
   *  Make me a new certificate.
   *  Basic variant; members are given to constructor.
   *  The newly constructed certificate is immediately signed.
   * <p>
  **/
  public static Certificate make_Certificate
      ( String t_name, PrvKey t_private_key
       ,PubKey t_public_key)
  {
    // If signing fails, the exception is printed and the certificate is built with a null
    // signature.
    Signature s = make_sig();
    byte[] t_signature = null;
    try {
      s.initSign(PrvKeyFrame.k(t_private_key));
      s.update(byteify(t_name, t_public_key));
      t_signature = s.sign();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return new Certificate(t_name, t_public_key, t_signature);
  }

  /**  <tt>verify_stream(InputStream is, byte[] sigbytes)</tt>
   *   <p>
   *   Verify signature  
   *   <p>
  **/
  public boolean verify_stream(InputStream is, byte[] sigbytes) {
    boolean res = false;
    // One Signature object is shared per certificate, so initVerify, update and verify are
    // serialized on it.
    synchronized(sig) {
      try {
        sig.initVerify(PubKeyFrame.k(public_key));
        byte[] buf = new byte[512];
        int bytes = is.read(buf, 0, buf.length);
        // Reads until read returns 0 or -1. The stream is not closed here, and any exception
        // yields false.
        while (bytes > 0) {
          sig.update(buf, 0, bytes);
          bytes = is.read(buf, 0, buf.length);
        }
        res = sig.verify(sigbytes);
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }
    return res;
  }

  /**  <tt>verify_array(byte[] data)</tt>
   *   <p>
   *   Verify signature  
   *   <p>
  **/
  public boolean verify_array(byte[] data) {
    // Checks data against this certificate's stored signature; any exception, including a null
    // signature, yields false.
    boolean res = false;
    synchronized(sig) {
      try {
        sig.initVerify(PubKeyFrame.k(public_key));
        sig.update(data);
        res = sig.verify(signature);
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }
    return res;
  }
}
