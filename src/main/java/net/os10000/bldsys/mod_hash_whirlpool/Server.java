/*
 * Prints one hash-then-filename line per command-line file, reusing one shared Hash and 8192-byte
 * buffer, so process needs main's setup first.
 */
package net.os10000.bldsys.mod_hash_whirlpool;

import java.io.FileInputStream;

import net.os10000.bldsys.mod_hash.Hash;

public class Server {
    static Hash h=null;
    static byte[] buf=null;
    
    static void process(String fn) {
	h.reset();
	try (FileInputStream fis=new FileInputStream(fn)) {
	    int cnt=0;
	    while ((cnt=fis.read(buf))>-1) {
		h.update(buf,0,cnt);
	    }
	} catch (Exception e) { e.printStackTrace(); }
	// Runs even after an open or read error, printing the digest of whatever bytes were read.
	String hash=h.close();
	System.out.println(hash+" "+fn);
    }
    public static void main(String[] args) {
	h=new Hash();
	buf=new byte[8192];
	for (int i=0, c=args.length; i<c; i++) process(args[i]);
    }
}
