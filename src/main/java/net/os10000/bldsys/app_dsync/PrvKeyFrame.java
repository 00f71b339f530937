/*
 * Converts between PrivateKey and PrvKey through RSAPrivateKeySpec, storing the modulus and
 * private exponent as base-10 strings. Both methods return null if anything fails, such as a
 * non-RSA key or non-numeric strings.
 */
package net.os10000.bldsys.app_dsync;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateKeySpec;

public class PrvKeyFrame {
	public static PrvKey make_new_key(PrivateKey k) {
		PrvKey res = null;
		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			RSAPrivateKeySpec ks =
				kf.getKeySpec(k,RSAPrivateKeySpec.class);
			res = new PrvKey(ks.getModulus().toString(),
				ks.getPrivateExponent().toString());
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * A null pk causes a NullPointerException, which is caught, so the method returns null.
	 */
	public static PrivateKey k(PrvKey pk) {
		PrivateKey res = null;
		try {
			BigInteger bim = new BigInteger (pk.mod);
			BigInteger bie = new BigInteger (pk.exp);
			RSAPrivateKeySpec ks = new RSAPrivateKeySpec(bim,bie);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			res = kf.generatePrivate(ks);
		} catch (Exception e) {
		}
		return res;
	}
}
