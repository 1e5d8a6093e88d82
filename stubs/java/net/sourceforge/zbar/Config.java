/*
 * Stand-in for ZBar's Config (the native ZBar library is not served by any registry this build
 * reaches): the scanner settings the app passes to ImageScanner.setConfig.
 */
package net.sourceforge.zbar;

public class Config {

	/** Scan density across the image; 0 turns scanning along rows off. */
	public static final int X_DENSITY = 0x100;
	/** Scan density down the image; 0 turns scanning along columns off. */
	public static final int Y_DENSITY = 0x101;
}
