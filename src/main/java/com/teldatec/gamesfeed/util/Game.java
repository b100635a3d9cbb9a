/*
 * Mutable record of a game: its id, title, video id, credit and channel strings, several link
 * strings, a view count and an app id string. There are three constructors: an empty one, one that
 * sets every field, and one that sets every field except the id and the app id.
 */
package com.teldatec.gamesfeed.util;

/**
 *
 * Data class for the games.
 *
 */

public class Game {
	/**
	 * Left at 0 by the no-argument constructor and the seven-argument constructor until setGameId
	 * is called.
	 */
	private int gameId;
    private String title;
    private String youtubeVideoId;
    private String youtubeCredit;
    private String youtubeChannelId;
    private String g2aLink;
    private int viewAmount;
    private String officialLink;
    /**
     * Only the full constructor or setSteamAppId sets this; otherwise it stays null.
     */
    private String steamAppId;	

	/**
	 * Leaves every string null and both ints 0; callers fill the fields through the setters.
	 */
	public Game() {

	}

	//constructor for when game is from the database
	public Game(int gameId, String title, String youtubeVideoId, String youtubeCredit, String youtubeChannelId,
			String g2aLink, int viewAmount, String officialLink, String steamAppId) {
		// All nine fields are taken from the arguments, so this is the only constructor that
		// yields a game with both an id and an app id.
		this.gameId = gameId;
		this.title = title;
        this.youtubeVideoId = youtubeVideoId;
        this.youtubeCredit = youtubeCredit;
        this.youtubeChannelId = youtubeChannelId;
        this.g2aLink = g2aLink;
        this.viewAmount = viewAmount;
        this.officialLink = officialLink;
        this.steamAppId = steamAppId;
	}
	
	//constructor for when game is not yet in the database
	public Game(String title, String youtubeVideoId, String youtubeCredit, String youtubeChannelId,
			String g2aLink, int viewAmount, String officialLink) {
		// gameId stays 0 and steamAppId stays null, so code reading either field must set it first
		// or handle those defaults.
		this.title = title;
        this.youtubeVideoId = youtubeVideoId;
        this.youtubeCredit = youtubeCredit;
        this.youtubeChannelId = youtubeChannelId;
        this.g2aLink = g2aLink;
        this.viewAmount = viewAmount;
        this.officialLink = officialLink;
	}

	public int getViewAmount() {
		return viewAmount;
	}

	public void setViewAmount(int viewAmount) {
		this.viewAmount = viewAmount;
	}

	public int getGameId() {
		return gameId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getYoutubeVideoId() {
		return youtubeVideoId;
	}

	public void setYoutubeVideoId(String youtubeVideoId) {
		this.youtubeVideoId = youtubeVideoId;
	}

	public String getYoutubeCredit() {
		return youtubeCredit;
	}

	public void setYoutubeCredit(String youtubeCredit) {
		this.youtubeCredit = youtubeCredit;
	}

	public String getYoutubeChannelId() {
		return youtubeChannelId;
	}

	public void setYoutubeChannelId(String youtubeChannelId) {
		this.youtubeChannelId = youtubeChannelId;
	}

	public String getG2aLink() {
		return g2aLink;
	}

	public void setG2aLink(String g2aLink) {
		this.g2aLink = g2aLink;
	}

	public String getOfficialLink() {
		return officialLink;
	}

	public void setOfficialLink(String officialLink) {
		this.officialLink = officialLink;
	}

	public String getSteamAppId() {
		return steamAppId;
	}

	public void setSteamAppId(String steamAppId) {
		this.steamAppId = steamAppId;
	}
       
}
