package com.evrolia.hdt.shared.utils;

public final class OperatingSystemUtils implements EvroliaUtils {

	private OperatingSystemUtils() {}

	/**
	 * @return true when the running JVM is on Windows
	 */
	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}
}
