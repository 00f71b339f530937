/*
 * Serializable pair of a regular-expression string and its rule name.
 */
package net.os10000.bldsys.app_dsync;

import java.io.Serializable;

public class RegexRule implements Serializable {
	public String exp;
	public String rule;
	public RegexRule(String exp,String rule) {
		this.exp = exp;
		this.rule = rule;
	}
}
