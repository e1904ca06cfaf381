package hl.util;

/**
 * Small helpers shared by the plugins.
 */
public class Etc {
	// Waits the given number of seconds
	public static void sleep(double seconds) {
		try {
			Thread.sleep((long) (seconds * 1000));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
