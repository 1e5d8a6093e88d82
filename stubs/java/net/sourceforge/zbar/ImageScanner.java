/*
 * Stand-in for ZBar's ImageScanner (the native ZBar library is not served by any registry this
 * build reaches): decodes a Y800 Image with ZXing and reports what it found as ZBar symbols. The
 * cropped image is read along its rows and, if nothing is found that way, along its columns (a
 * turned copy), so that bar codes lying either way are found; a density of 0 leaves that direction
 * out. One code at most is reported per image.
 */
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class ImageScanner {

	private final MultiFormatReader reader = new MultiFormatReader();
	private int xDensity = 1;
	private int yDensity = 1;
	private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

	public ImageScanner() {
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.EAN_8,
				BarcodeFormat.UPC_E, BarcodeFormat.UPC_A, BarcodeFormat.EAN_13, BarcodeFormat.ITF,
				BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODABAR,
				BarcodeFormat.CODE_39, BarcodeFormat.PDF_417, BarcodeFormat.QR_CODE,
				BarcodeFormat.CODE_93, BarcodeFormat.CODE_128));
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		reader.setHints(hints);
	}

	/** symbol 0 means every kind of code; only the two densities are kept. */
	public void setConfig(int symbol, int config, int value) {
		if (config == Config.X_DENSITY) {
			xDensity = value;
		} else if (config == Config.Y_DENSITY) {
			yDensity = value;
		}
	}

	/** Returns the number of codes found; getResults() then holds them. */
	public int scanImage(Image image) {
		List<Symbol> found = new ArrayList<Symbol>();
		int w = image.cropWidth;
		int h = image.cropHeight;
		if (image.data != null && w > 0 && h > 0) {
			Result r = null;
			if (xDensity > 0) {
				r = decode(new PlanarYUVLuminanceSource(image.data, image.width, image.height,
						image.cropX, image.cropY, w, h, false));
			}
			if (r == null && yDensity > 0) {
				// The crop turned a quarter clockwise: column x of the crop becomes row x.
				byte[] turned = new byte[w * h];
				for (int y = 0; y < h; y++) {
					int from = (image.cropY + y) * image.width + image.cropX;
					for (int x = 0; x < w; x++) {
						turned[x * h + (h - 1 - y)] = image.data[from + x];
					}
				}
				r = decode(new PlanarYUVLuminanceSource(turned, h, w, 0, 0, h, w, false));
			}
			if (r != null) {
				found.add(new Symbol(typeOf(r.getBarcodeFormat()), r.getText()));
			}
		}
		results = new SymbolSet(found);
		return found.size();
	}

	public SymbolSet getResults() {
		return results;
	}

	private Result decode(LuminanceSource source) {
		try {
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (NotFoundException e) {
			return null;
		} finally {
			reader.reset();
		}
	}

	/** ZBar's number for each kind of code the reader is asked for. */
	private static int typeOf(BarcodeFormat format) {
		switch (format) {
		case EAN_8:
			return 8;
		case UPC_E:
			return 9;
		case UPC_A:
			return 12;
		case EAN_13:
			return 13;
		case ITF:
			return 25;
		case RSS_14:
			return 34;
		case RSS_EXPANDED:
			return 35;
		case CODABAR:
			return 38;
		case CODE_39:
			return 39;
		case PDF_417:
			return 57;
		case QR_CODE:
			return 64;
		case CODE_93:
			return 93;
		case CODE_128:
			return 128;
		default:
			return 0;
		}
	}
}
