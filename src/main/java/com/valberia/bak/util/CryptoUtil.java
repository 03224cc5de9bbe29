/*
 * Offers decrypt, which returns null for every input, so every caller must handle a null string.
 */
package com.valberia.bak.util;

/**
 * Stand-in for the app's string decoder, which is not part of this source. It decodes nothing:
 * every hidden string (the package name and the service addresses) decrypts to null, so the
 * package checks never pass and the hidden addresses lead nowhere in a real run.
 */
public class CryptoUtil {

	public static String decrypt(String encoded) {
		return null;
	}
}
