/*
 * Passes written bytes both into a Signature and on to the wrapped stream, so the signature covers
 * exactly what was written.
 */
package net.os10000.bldsys.app_dsync;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Signature;

public class SignatureOutputStream extends FilterOutputStream {
    
    private Signature sig;

    public SignatureOutputStream(Signature sig, OutputStream out) {
        super(out);
        this.sig = sig;
    }
    
    /**
     * Flushes and detaches without closing the wrapped stream, which stays open for other writers;
     * further writes through this object throw NullPointerException.
     */
    public void close() throws IOException {
        super.out.flush();
        super.out = null;
    }
    
    public void write(byte b) throws IOException {
        // A signature failure is printed, and the bytes are still written.
        try { sig.update(b); } 
        catch (Exception e) { e.printStackTrace(); } 
        out.write(b);
    }
    
    public void write(byte[] buf) throws IOException {
        try { sig.update(buf); }
        catch (Exception e) { e.printStackTrace(); }
        out.write(buf);
    } 

    public void write(byte[] buf, int off, int len) throws IOException {
        try { sig.update(buf, off, len); }
        catch (Exception e) { e.printStackTrace(); }
        out.write(buf, off, len);
    }
    
}
