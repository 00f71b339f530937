/*
 * Converts between PublicKey and PubKey through RSAPublicKeySpec, storing the modulus and public
 * exponent as base-10 strings. Both methods return null if anything fails, such as a non-RSA key
 * or non-numeric strings.
 */
package net.os10000.bldsys.app_dsync;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

public class PubKeyFrame {
	public static PubKey make_new_key(PublicKey k) {
		PubKey res = null;
		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			RSAPublicKeySpec ks =
				kf.getKeySpec(k,RSAPublicKeySpec.class);
			res = new PubKey(ks.getModulus().toString(),
				ks.getPublicExponent().toString());
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * A null pk causes a NullPointerException, which is caught, so the method returns null.
	 */
	public static PublicKey k(PubKey pk) {
		PublicKey res = null;
		try {
			BigInteger bim = new BigInteger (pk.mod);
			BigInteger bie = new BigInteger (pk.exp);
			RSAPublicKeySpec ks = new RSAPublicKeySpec(bim,bie);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			res = kf.generatePublic(ks);
		} catch (Exception e) {
		}
		return res;
	}
}
