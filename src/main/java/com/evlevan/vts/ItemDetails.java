package com.evlevan.vts;

/**
 * One row of the navigation drawer: its name and the number of its icon.
 */
public class ItemDetails {
	private String name;
	/**
	 * One-based: 1 picks the first icon of ItemListBaseAdapter's table.
	 */
	private int imageNumber;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getImageNumber() {
		return imageNumber;
	}

	public void setImageNumber(int imageNumber) {
		this.imageNumber = imageNumber;
	}
}
