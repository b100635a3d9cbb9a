/*
 * Pairs a release id with a platform id as two plain mutable ints, with no validation and no
 * behaviour beyond getters and setters.
 */
package com.teldatec.gamesfeed.util;

/**
 *
 * IAO class for release-platform bridging
 *
 */

public class IAO {
	private int releaseId;
	private int platformId;
	
	//simple constructor
	public IAO(int releaseId, int platformId) {
		this.releaseId = releaseId;
		this.platformId = platformId;
	}

	public int getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(int releaseId) {
		this.releaseId = releaseId;
	}

	public int getPlatformId() {
		return platformId;
	}

	public void setPlatformId(int platformId) {
		this.platformId = platformId;
	}
	
}
