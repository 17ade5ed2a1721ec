package com.wm.util;

/** Stand-in for the server's Base64, handing on to java.util.Base64. */
public class Base64 {

	public static byte[] decode(byte[] encoded) {
		return java.util.Base64.getDecoder().decode(encoded);
	}
}
