/*
 * Stateless reflection helper.
 */
package com.sysafen.sdk;

public class AdsorbUtils {

	/**
	 * True when the class can be loaded, so an optional provider is only set up when it is
	 * bundled.
	 */
	public static boolean doesClassExist(String className) {
		try {
			// forName also initializes the class; only ClassNotFoundException becomes false, and
			// other linkage errors still propagate.
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
