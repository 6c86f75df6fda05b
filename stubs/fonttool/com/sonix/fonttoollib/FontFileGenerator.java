/*
 * Stand-in for the chip maker's OSD font tool (not served by a package registry), with only the
 * members the app calls. It renders each character of the text at the set pixel size into a
 * square bitmap and writes the glyphs to the output file, one bit a pixel, row by row, most
 * significant bit first, each row padded to whole bytes.
 */
package com.sonix.fonttoollib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FontFileGenerator {

	private String chip;
	private int size;
	private String outPutFile;
	private String text;
	private final List<Bitmap> bitmaps = new ArrayList<Bitmap>();

	public void setChip(String chip) {
		this.chip = chip;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setOutPutFile(String path) {
		this.outPutFile = path;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** Renders the glyphs and writes the file; false without a chip, size, text or writable file. */
	public boolean generateFile() {
		bitmaps.clear();
		if (chip == null || size <= 0 || text == null || text.isEmpty() || outPutFile == null) {
			return false;
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(size);
		paint.setTextAlign(Paint.Align.CENTER);
		int rowBytes = (size + 7) / 8;
		byte[] data = new byte[text.length() * rowBytes * size];
		for (int c = 0; c < text.length(); c++) {
			Bitmap glyph = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			new Canvas(glyph).drawText(text.substring(c, c + 1), size / 2f, size - paint.descent(), paint);
			bitmaps.add(glyph);
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					if (Color.alpha(glyph.getPixel(x, y)) >= 128) {
						data[(c * size + y) * rowBytes + x / 8] |= 0x80 >> (x % 8);
					}
				}
			}
		}
		try (FileOutputStream out = new FileOutputStream(outPutFile)) {
			out.write(data);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public List<Bitmap> getBitmapList() {
		return bitmaps;
	}
}
