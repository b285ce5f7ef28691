/*
 * Stand-in for the MM billing SDK's sign view: the value that the sign dialog shows once signing
 * has made it.
 */
package com.ccit.mmwlan.vo;

public class SignView {
	public final String text;

	public SignView(String text) {
		this.text = text;
	}
}
