/*
 * Stand-in for ZBar's Symbol (the native ZBar library is not served by any registry this build
 * reaches): one decoded code, with ZBar's number for its kind (64 QR code, 128 Code 128, ...) and
 * its text.
 */
package net.sourceforge.zbar;

public class Symbol {

	private final int type;
	private final String data;

	Symbol(int type, String data) {
		this.type = type;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public String getData() {
		return data;
	}
}
