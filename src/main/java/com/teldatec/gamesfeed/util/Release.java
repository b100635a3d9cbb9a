/*
 * Mutable record of a release: its id, day, month and year as ints, a game id, a publisher id, a
 * fake-date string and a date text string. The date helpers format day and month with a leading
 * zero, and they also turn the month into its localized name and build a "day month year" string
 * from these fields.
 */
package com.teldatec.gamesfeed.util;

import android.content.Context;

import com.teldatec.gamesfeed.R;

/**
 *
 * Class for releases.
 *
 */

public class Release {
	private int releaseId;
	private int releaseDay;
	private int releaseMonth;
	private int releaseYear;
	private int gameId;
	private String fakeDate;
	private int publisherId;
	/**
	 * Stored by both full constructors; no method in this class reads it.
	 */
	private String releaseDateText;

	/**
	 * Leaves every int 0 and both strings null.
	 */
	public Release() {

	}

	/**
	 * Takes the release id as well, for releases that already have one; the publisher id comes
	 * before the fake date in the parameter order.
	 */
	public Release(int releaseId, int releaseDay, int releaseMonth, int releaseYear, int gameId, 
			int publisherId, String fakeDate, String releaseDateText) {
		this.releaseId = releaseId;
		this.releaseDay = releaseDay;
		this.releaseMonth = releaseMonth;
		this.releaseYear = releaseYear;
		this.gameId = gameId;
		this.publisherId = publisherId;
		this.fakeDate = fakeDate;
		this.releaseDateText = releaseDateText;
	}
	
	/**
	 * Same as the full constructor without the id, so releaseId stays 0 until setReleaseId is
	 * called.
	 */
	public Release(int releaseDay, int releaseMonth, int releaseYear, int gameId,
			int publisherId, String fakeDate, String releaseDateText) {
		this.releaseDay = releaseDay;
		this.releaseMonth = releaseMonth;
		this.releaseYear = releaseYear;
		this.gameId = gameId;
		this.publisherId = publisherId;
		this.fakeDate = fakeDate;
		this.releaseDateText = releaseDateText;
	}

	public int getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(int releaseId) {
		this.releaseId = releaseId;
	}

	public int getReleaseDay() {
		return releaseDay;
	}
	
	//return day with leading zero if day is single digit (5 => 05)
	public String getReleaseDayWithLeadingZero() {
		// Day 5 becomes "05", and day 12 is returned as "12" through string concatenation.
		return (releaseDay < 10) ? "0" + releaseDay : "" + releaseDay ;
	}

	public void setReleaseDay(int releaseDay) {
		this.releaseDay = releaseDay;
	}

	public int getReleaseMonth() {
		return releaseMonth;
	}
	
	//return month with leading zero if month is single digit (5 => 05)
	public String getReleaseMonthWithLeadingZero() {
		// Month 5 becomes "05" and month 11 stays "11", giving a fixed two-character month for
		// values 1 to 12.
		return (releaseMonth < 10) ? "0" + releaseMonth : "" + releaseMonth ;
	}

	public void setReleaseMonth(int releaseMonth) {
		this.releaseMonth = releaseMonth;
	}

	public int getReleaseYear() {
		return releaseYear;
	}

	public void setReleaseYear(int releaseYear) {
		this.releaseYear = releaseYear;
	}

	public int getGameId() {
		return gameId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}
	
	public String getFakeDate() {
		return fakeDate;
	}

	public void setFakeDate(String fakeDate) {
		this.fakeDate = fakeDate;
	}

	//get localized month strings
	public String getReleaseMonthText(Context context)
	{
		String monthString = "";
		// Any month outside 1 to 12, such as the default 0, matches no case and yields an empty
		// string.
		switch(releaseMonth)
		{
		case 1:
			monthString = context.getString(R.string.releasemonth_1);
			break;
		case 2:
			monthString = context.getString(R.string.releasemonth_2);
			break;
		case 3:
			monthString = context.getString(R.string.releasemonth_3);
			break;
		case 4:
			monthString = context.getString(R.string.releasemonth_4);
			break;
		case 5:
			monthString = context.getString(R.string.releasemonth_5);
			break;
		case 6:
			monthString = context.getString(R.string.releasemonth_6);
			break;
		case 7:
			monthString = context.getString(R.string.releasemonth_7);
			break;
		case 8:
			monthString = context.getString(R.string.releasemonth_8);
			break;
		case 9:
			monthString = context.getString(R.string.releasemonth_9);
			break;
		case 10:
			monthString = context.getString(R.string.releasemonth_10);
			break;
		case 11:
			monthString = context.getString(R.string.releasemonth_11);
			break;
		case 12:
			monthString = context.getString(R.string.releasemonth_12);
			break;								
		}
		
		return monthString;
	}
	
	//format release date
	public String getReleaseDateText(Context context)
	{
		// Unlike the leading-zero helpers, the day here is unpadded: day 5 of month 3 gives "5 " +
		// the month-3 string + " " + the year.
		return getReleaseDay() + " " + getReleaseMonthText(context) + " " + getReleaseYear();
	}

	public int getPublisherId() {
		return publisherId;
	}

	public void setPublisherId(int publisherId) {
		this.publisherId = publisherId;
	}
}
