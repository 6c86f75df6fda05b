package com.device;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the camera's capability word into the list of video modes it offers.
 * Bit i of the low 16 bits enables record mode i, bit i of the high 16 bits preview (image) mode i.
 * Resolution codes: 0 = FHD 1920x1080, 1 = HD 1280x720, 2 = VGA 640x480.
 */
public class PreviewModeParse {

	private static final Object[][] RECORD_MODES = {
			{ "FHD, 30fps, High", 0, 30, 12000000L }, { "FHD, 30fps, MID", 0, 30, 8000000L },
			{ "FHD, 30fps, LOW", 0, 30, 4000000L }, { "HD, 60fps, HIGH", 1, 60, 10000000L },
			{ "HD, 60fps, MID", 1, 60, 6000000L }, { "HD, 60fps, LOW", 1, 60, 3000000L },
			{ "HD, 30fps, HIGH", 1, 30, 8000000L }, { "HD, 30fps, MID", 1, 30, 5000000L },
			{ "HD, 30fps, LOW", 1, 30, 2000000L } };

	private static final Object[][] PREVIEW_MODES = {
			{ "HD, 30fps, HIGH", 1, 30, 4000000L }, { "HD, 30fps, MID", 1, 30, 2500000L },
			{ "HD, 30fps, LOW", 1, 30, 1500000L }, { "HD, 20fps, HIGH", 1, 20, 3000000L },
			{ "HD, 20fps, LOW", 1, 20, 1000000L }, { "HD, 15fps ", 1, 15, 1500000L },
			{ "HD, 12fps ", 1, 12, 1200000L }, { "VGA, 30fps ", 2, 30, 1000000L },
			{ "VGA, 15fps ", 2, 15, 500000L } };

	private final List<Object[]> modes = new ArrayList<Object[]>();

	public PreviewModeParse() {
		parseCapability(0xFFFFFFFF, 1);
	}

	/** mode 1: record modes from the low 16 bits; mode 0: preview modes from the high 16 bits. */
	public void parseCapability(int capability, int mode) {
		Object[][] table = mode == 1 ? RECORD_MODES : PREVIEW_MODES;
		int bits = mode == 1 ? capability & 0xFFFF : capability >>> 16;
		modes.clear();
		for (int i = 0; i < table.length; i++) {
			if ((bits & (1 << i)) != 0) {
				modes.add(table[i]);
			}
		}
		if (modes.isEmpty()) {
			modes.add(table[0]);
		}
	}

	public String[] getShowArray() {
		String[] labels = new String[modes.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = (String) modes.get(i)[0];
		}
		return labels;
	}

	/** The list position of the mode the camera reports, 0 when none matches. */
	public int getShowArrayPosition(int resolution, int fps, int bitrate) {
		for (int i = 0; i < modes.size(); i++) {
			if (getResolution(i) == resolution && getFPS(i) == fps && getBitrate(i) == bitrate) {
				return i;
			}
		}
		return 0;
	}

	public long getBitrate(int position) {
		return (Long) modes.get(position)[3];
	}

	public int getFPS(int position) {
		return (Integer) modes.get(position)[2];
	}

	public int getResolution(int position) {
		return (Integer) modes.get(position)[1];
	}
}
