package com.jaldano.dvsonghan.entity;

import java.io.File;
import java.io.Serializable;

/**
 * A downloaded file on the phone and the tab it belongs to ("picture", "record" or "protect").
 */
public class ListFile implements Serializable {

	private final File file;
	private final String type;

	public ListFile(File file, String type) {
		this.file = file;
		this.type = type;
	}

	public File getFile() {
		return file;
	}
}
