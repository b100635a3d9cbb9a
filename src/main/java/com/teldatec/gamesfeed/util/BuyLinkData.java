/*
 * Pairs a platform id with a purchase URL string and can resolve that id to a platform name
 * through a DatabaseHandler.
 */
package com.teldatec.gamesfeed.util;

import com.teldatec.gamesfeed.datahandling.DatabaseHandler;

/**
 *
 * A data class for keeping platform specific buy link
 *
 */

public class BuyLinkData {
	private int platformId;
	private String URL;
	
	//simple constructor
	public BuyLinkData(int platformId, String URL) {
		this.platformId = platformId;
		this.URL = URL;
	}

	public int getPlatformId() {
		return platformId;
	}

	public void setPlatformId(int platformId) {
		this.platformId = platformId;
	}

	public String getURL() {
		return URL;
	}

	public void setURL(String url) {
		URL = url;
	}
    
    public String getPlatformName(DatabaseHandler db)
    {
    	// Each call queries the database again and caches nothing; the result depends on
    	// getPlatform finding a platform for this id.
    	return db.getPlatform(platformId, false).getPlatformName();
    }
}
