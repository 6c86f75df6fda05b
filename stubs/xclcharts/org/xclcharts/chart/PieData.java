/*
 * Stand-in for the XCL-Charts chart library's PieData (the library is not served by a package
 * registry): one slice of a pie, with only the members this app calls.
 */
package org.xclcharts.chart;

public class PieData {

	private final String key;
	private final String label;
	private final double percentage;
	private final int sliceColor;
	private final boolean selected;

	public PieData(String key, String label, double percentage, int color) {
		this(key, label, percentage, color, false);
	}

	/** selected: the slice is drawn pulled out of the pie. */
	public PieData(String key, String label, double percentage, int color, boolean selected) {
		this.key = key;
		this.label = label;
		this.percentage = percentage;
		this.sliceColor = color;
		this.selected = selected;
	}

	public String getLabel() {
		return label;
	}

	public double getPercentage() {
		return percentage;
	}

	public int getSliceColor() {
		return sliceColor;
	}

	public boolean getSelected() {
		return selected;
	}
}
