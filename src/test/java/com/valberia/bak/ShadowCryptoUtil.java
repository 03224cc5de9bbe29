/*
 * decrypt becomes a lookup. The PACKAGE string maps to the app's package name, and any other input
 * is read from a static map that tests fill with point and that TestServer.close empties through
 * reset. The map is static, so it lives across test instances; mappings a test leaves behind stay
 * until the next reset.
 */
package com.valberia.bak;

import com.valberia.bak.util.CryptoUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Test-only shadow of CryptoUtil (registered in robolectric.properties): the hidden package name
 * decrypts to the app's package, so every test starts behind the package check, and each hidden
 * address decrypts to whatever the test points it at (an address of its own TestServer).
 */
@Implements(CryptoUtil.class)
public class ShadowCryptoUtil {

	/**
	 * This must match, character for character, the string the package check passes to decrypt;
	 * only an exact equals gets the package name.
	 */
	public static final String PACKAGE = "r8HA6YtR5kdUU/4ZlO4cMQ==";

	private static final Map<String, String> addresses = new HashMap<String, String>();

	/** Points a hidden address at a plain one (a format string, as the callers expect). */
	public static void point(String hidden, String address) {
		// Pointing the same hidden string again replaces the earlier address.
		addresses.put(hidden, address);
	}

	public static void reset() {
		addresses.clear();
	}

	@Implementation
	public static String decrypt(String encoded) {
		if (PACKAGE.equals(encoded)) {
			return "com.valberia.bak";
		}
		// A hidden string that was never pointed gives null.
		return addresses.get(encoded);
	}
}
