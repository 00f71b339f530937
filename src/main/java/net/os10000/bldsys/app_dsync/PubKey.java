/*
 * Serializable RSA public key held as decimal modulus and exponent strings.
 */
package net.os10000.bldsys.app_dsync;

import java.io.Serializable;

public class PubKey implements Serializable {
	public String mod;
	public String exp;
	PubKey(String mod,String exp) {
		this.mod = mod;
		this.exp = exp;
	}

	public String printable() {
		return mod + ":"+exp;
	}
}
