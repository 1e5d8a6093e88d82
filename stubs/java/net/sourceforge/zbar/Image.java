/*
 * Stand-in for ZBar's Image (the native ZBar library is not served by any registry this build
 * reaches): a camera frame for ImageScanner, in format "Y800" (8-bit grey, one byte per pixel, row
 * by row; a camera NV21 frame starts with such a plane), with an optional crop.
 */
package net.sourceforge.zbar;

public class Image {

	final int width;
	final int height;
	byte[] data;
	int cropX;
	int cropY;
	int cropWidth;
	int cropHeight;

	public Image(int width, int height, String format) {
		if (!"Y800".equals(format)) {
			throw new IllegalArgumentException("this stand-in reads Y800 frames only, not " + format);
		}
		this.width = width;
		this.height = height;
		cropWidth = width;
		cropHeight = height;
	}

	/** Limits scanning to the given rectangle; the parts outside the image are left out. */
	public void setCrop(int x, int y, int w, int h) {
		cropX = Math.max(0, Math.min(x, width));
		cropY = Math.max(0, Math.min(y, height));
		cropWidth = Math.max(0, Math.min(w, width - cropX));
		cropHeight = Math.max(0, Math.min(h, height - cropY));
	}

	/** The frame's bytes; the first width*height are read as the grey image. */
	public void setData(byte[] data) {
		this.data = data;
	}
}
