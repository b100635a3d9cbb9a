/*
 * Holds a release's day, month, year, id and fake date, plus the platforms given as a
 * comma-separated id string. The constructor parses that string into an id list.
 * getSortedPlatformList reorders the ids to follow the database's platform order and caches the
 * result, and getSortedPlatformString joins the matching names with " - ". The month number is
 * mapped to a localized name for the date text.
 */
package com.teldatec.gamesfeed.util;

import android.content.Context;

import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.datahandling.DatabaseHandler;

import java.util.ArrayList;

/**
 *
 * Class for other releases
 *
 */

public class OtherReleaseData {
	private String platformConcat;
	private ArrayList<Integer> platformList;
	private String platforms;
	private int releaseDay;
	private int releaseMonth;
	private int releaseYear;
	private int releaseId;
	private String fakeDate;
	/**
	 * Working counter for getSortedPlatformString, reset at the start of each call; it only marks
	 * whether the current name is the first.
	 */
	private int platformCounter = 0;	
	/**
	 * Starts empty and is filled on the first getSortedPlatformList call; later calls return the
	 * same list object.
	 */
	private ArrayList<Integer> sortedPlatformList;
	
	//simple constructor
	public OtherReleaseData(int releaseDay, int releaseMonth, int releaseYear, String platformConcat, int releaseId, String fakeDate) {
		this.releaseDay = releaseDay;
		this.releaseMonth = releaseMonth;
		this.releaseYear = releaseYear;
		this.releaseId = releaseId;
		this.fakeDate = fakeDate;
		setPlatformConcat(platformConcat);
		sortedPlatformList = new ArrayList<Integer>();
	}
	
	//split comma separated concatenation of platform(list) ids (for displaying purposes) to arraylist
	private void setPlatformConcat(String platformConcat) {
		this.platformConcat = platformConcat;
		platformList = new ArrayList<Integer>();
		// Parses "7,2" into [7, 2]. Each piece goes through Integer.parseInt, so an empty string,
		// a trailing comma or a space such as "7, 2" throws NumberFormatException from the
		// constructor.
		String[] platformListArray = platformConcat.split(",");
		for(String platformId: platformListArray)
		{
			platformList.add(Integer.parseInt(platformId));
		}
	}
	
	//get platforms in the order of the database's platform list
	public ArrayList<Integer> getSortedPlatformList(DatabaseHandler db)  {
		// Doubles as the "not built yet" test: if no id matches any platform, the list stays empty
		// and the database is queried again on every call.
		if(sortedPlatformList.isEmpty())
		{
			// The outer loop runs over the database list, so that list's order decides the result.
			// With ids "7,2" and platforms returned as 2, 5, 7, the result is [2, 7]. Ids with no
			// platform in that list are dropped, and a repeated id appears once per repeat.
			for(Platform platform: db.getAllPlatforms(true, true))
			{
				for(Integer platformEntry: platformList)
				{
					// The Integer is unboxed against the int id, so values are compared, not
					// references.
					if(platformEntry == platform.getPlatformId())
					{
						sortedPlatformList.add(platformEntry);
					}
				}
			}
		}
		return sortedPlatformList;
	}
	
	//return platform text display separated by " - "
	public String getSortedPlatformString(DatabaseHandler db)  {
		String platformString = "";
		platformCounter = 0;
		// For sorted ids [2, 7] whose names are A and B, this yields "A - B"; an empty sorted list
		// yields "".
		for(Integer platformEntry: getSortedPlatformList(db))
		{
			if(platformCounter == 0)
			{
				platformString = db.getPlatform(platformEntry, false).getPlatformName();
				
			}
			else
			{
				platformString += " - " + db.getPlatform(platformEntry, false).getPlatformName();
			}
			platformCounter++;
		}
		return platformString;
	}

	public int getReleaseDay() {
		return releaseDay;
	}

	public void setReleaseDay(int releaseDay) {
		this.releaseDay = releaseDay;
	}

	public int getReleaseMonth() {
		return releaseMonth;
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

	public int getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(int releaseId) {
		this.releaseId = releaseId;
	}	
	
	public String getFakeDate() {
		return fakeDate;
	}

	public void setFakeDate(String fakeDate) {
		this.fakeDate = fakeDate;
	}
	
	public String getReleaseMonthText(Context context)
	{
		String monthString = "";
		// Months outside 1 to 12 match no case, so the text is empty.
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
	
	public String getReleaseDateText(Context context)
	{
		// The day has no leading zero, so day 5 of month 3 gives "5 " + the month-3 string + " " +
		// the year.
		return getReleaseDay() + " " + getReleaseMonthText(context) + " " + getReleaseYear();
	}
}
