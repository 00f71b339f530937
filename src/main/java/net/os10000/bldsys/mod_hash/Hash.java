/*
 * Wraps the inherited digest routines as reset, update and close; a caller resets, feeds data,
 * then closes once to get the text result.
 */
package net.os10000.bldsys.mod_hash;

public class Hash extends Whirlpool {
	public Hash() { }

    public void reset() {
        NESSIEinit();
    }
    
    public void update(byte[] buf,int base,int count) {
        if (base!=0) {
            try { throw new Exception("you should not use a base!=0."); }
            catch (Exception ex) { ex.printStackTrace(); System.exit(1); }
        }
        // Length is passed in bits, so 8192 bytes become 65536.
        NESSIEadd(buf,count*8);
    }

    public String close() {
        byte[] hash=new byte[64];
        NESSIEfinalize(hash);
        return display(hash);
    }

}
