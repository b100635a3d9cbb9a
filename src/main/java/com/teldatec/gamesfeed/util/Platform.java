/*
 * Mutable record of a platform's id, name, list order and visible flag. It has four constructors,
 * and each one sets a different subset of those fields.
 */
package com.teldatec.gamesfeed.util;

/**
 *
 * Class for platforms.
 *
 */

public class Platform {
	private int platformId;
	private String platformName;
	private int listOrder;
	private boolean visible;

	/**
	 * Leaves the name null, the ints 0 and visible false.
	 */
	public Platform() {

	}
	
	//simple constructors
	public Platform(String platformName, int listOrder, boolean visible) {
		// platformId stays 0 until setPlatformId is called.
		this.platformName = platformName;
		this.listOrder = listOrder;
		this.visible = visible;
	}
	
	public Platform(int platformId, String platformName, int listOrder, boolean visible) {
		this.platformId = platformId;
		this.platformName = platformName;
		this.listOrder = listOrder;
		this.visible = visible;
	}
    
    /**
     * listOrder stays 0 and visible stays false.
     */
    public Platform(int platformId, String platformName) {
		this.platformId = platformId;
		this.platformName = platformName;
	}	

	public int getPlatformId() {
		return platformId;
	}

	public void setPlatformId(int platformId) {
		this.platformId = platformId;
	}

	public String getPlatformName() {
		return platformName;
	}

	public void setPlatformName(String platformName) {
		this.platformName = platformName;
	}

	public int getListOrder() {
		return listOrder;
	}

	public void setListOrder(int listOrder) {
		this.listOrder = listOrder;
	}

	public boolean getVisible() {
		return visible;
	}
	
	public int getVisibleInteger() {
		// Maps the flag to 1 for true and 0 for false.
		return visible ? 1 : 0;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}	
}
