/*
 * Wraps a Whirlpool digest behind init, add and finalize calls that share one digest object.
 * Callers reset with NESSIEinit, feed bytes with NESSIEadd, then write the result into their own
 * buffer with NESSIEfinalize.
 */
package net.os10000.bldsys.mod_hash;

import org.bouncycastle.crypto.digests.WhirlpoolDigest;

/*
 * The NESSIE-style Whirlpool interface that Hash extends; the digest
 * itself is BouncyCastle's WhirlpoolDigest.
 */
public class Whirlpool {

    private WhirlpoolDigest digest = new WhirlpoolDigest();

    public void NESSIEinit() {
        digest.reset();
    }

    public void NESSIEadd(byte[] source, long sourceBits) {
        // Turns the bit count into whole bytes, so 20 bits feeds 2 bytes.
        digest.update(source, 0, (int)(sourceBits >>> 3));
    }

    public void NESSIEfinalize(byte[] hash) {
        digest.doFinal(hash, 0);
    }

    public static String display(byte[] array) {
        StringBuilder res = new StringBuilder();
        for (byte b : array) {
            // Masking with 0xff makes a negative byte such as -1 print as FF.
            res.append(String.format("%02X", b & 0xff));
        }
        return res.toString();
    }
}
