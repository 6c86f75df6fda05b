/*
 * Holds one row of a file list: a title, a cell count and parallel arrays of names, time labels
 * and image resources. The indexed getters read the arrays directly, so a position outside the
 * array throws.
 */
package com.component.gridviewlist;

/**
 * One row of a file list: a title and its cells' names, labels and images.
 */
public class ListViewData {

	private String title;
	/**
	 * Stored on its own and never checked against the arrays' lengths.
	 */
	private int gridViewCount;
	private String[] gridViewName;
	private String[] gridViewTime;
	private int[] gridViewImage;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getGridViewCount() {
		return gridViewCount;
	}

	public void setGridViewCount(int gridViewCount) {
		this.gridViewCount = gridViewCount;
	}

	public String getGridViewName(int position) {
		return gridViewName[position];
	}

	public void setGridViewName(String[] gridViewName) {
		this.gridViewName = gridViewName;
	}

	public String getGridViewTime(int position) {
		return gridViewTime[position];
	}

	public void setGridViewTime(String[] gridViewTime) {
		this.gridViewTime = gridViewTime;
	}

	public void setGridViewImage(int[] gridViewImage) {
		this.gridViewImage = gridViewImage;
	}
}
