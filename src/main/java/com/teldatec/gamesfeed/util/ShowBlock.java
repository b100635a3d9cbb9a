/*
 * Holds the data for one game release block: ids, title, video and link strings, release day,
 * month and year, and the platforms it ships on. The two release constructors and
 * setPlatformConcat parse a comma-separated platform id string into platformList, while the third
 * constructor leaves the release and platform fields unset. getSortedPlatformList reorders those
 * ids to follow the platform order the DatabaseHandler returns and caches the result.
 * getPlatformsText joins the names of those sorted ids into one display string. getReleaseDateText
 * builds a date string from the numeric day, month and year, with the month name taken from
 * Context string resources.
 */
package com.teldatec.gamesfeed.util;

import android.content.Context;

import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.datahandling.DatabaseHandler;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class holds all necessary information for an individual game release block.
 */

public class ShowBlock implements Serializable {

    //Variables
    private int releaseId, publisherId, gameId, viewAmount, releaseDay, releaseMonth, releaseYear, regionId = -1, creationTimestamp = -1;
    private String releaseDate, fakeDate, title, youtubeVideoId, youtubeCredit, youtubeChannelId, g2aLink, platformConcat, officialLink, steamAppId;
    /**
     * platformList keeps the ids in the order they appear in platformConcat; sortedPlatformList is
     * a lazily filled cache, where an empty list means it has not been computed yet.
     */
    private ArrayList<Integer> platformList, sortedPlatformList;

    //Construct for time-sensitive ShowBlocks
    public ShowBlock(int releaseId, String releaseDate, int publisherId, String fakeDate, int gameId, String title, String youtubeVideoId, String youtubeCredit, String youtubeChannelId, String g2aLink, int viewAmount, String officialLink, String platformConcat, int releaseDay, int releaseMonth, int releaseYear, String steamAppId) {
        this.releaseId = releaseId;
        this.releaseDate = releaseDate;
        this.publisherId = publisherId;
        this.fakeDate = fakeDate;
        this.gameId = gameId;
        this.title = title;
        this.youtubeVideoId = youtubeVideoId;
        this.youtubeCredit = youtubeCredit;
        this.youtubeChannelId = youtubeChannelId;
        this.g2aLink = g2aLink;
        this.viewAmount = viewAmount;
        this.officialLink = officialLink;
        // Parsing happens here, so a null platformConcat throws NullPointerException and an empty
        // or non-numeric piece throws NumberFormatException from the constructor.
        setPlatformConcat(platformConcat);
        this.releaseDay = releaseDay;
        this.releaseMonth = releaseMonth;
        this.releaseYear = releaseYear;
        this.sortedPlatformList = new ArrayList<>();
        this.steamAppId = steamAppId;
    }

    //Construct for time-sensitive ShowBlocks with region.
    public ShowBlock(int releaseId, String releaseDate, int publisherId, String fakeDate, int gameId, String title, String youtubeVideoId, String youtubeCredit, String youtubeChannelId, String g2aLink, int viewAmount, String officialLink, String platformConcat, int releaseDay, int releaseMonth, int releaseYear, String steamAppId, int regionId, int creationTimestamp) {
        this.releaseId = releaseId;
        this.releaseDate = releaseDate;
        this.publisherId = publisherId;
        this.fakeDate = fakeDate;
        this.gameId = gameId;
        this.title = title;
        this.youtubeVideoId = youtubeVideoId;
        this.youtubeCredit = youtubeCredit;
        this.youtubeChannelId = youtubeChannelId;
        this.g2aLink = g2aLink;
        this.viewAmount = viewAmount;
        this.officialLink = officialLink;
        setPlatformConcat(platformConcat);
        this.releaseDay = releaseDay;
        this.releaseMonth = releaseMonth;
        this.releaseYear = releaseYear;
        this.sortedPlatformList = new ArrayList<>();
        this.steamAppId = steamAppId;
        // Only this constructor sets regionId and creationTimestamp; the other two keep the field
        // default of -1 for both.
        this.regionId = regionId;
        this.creationTimestamp = creationTimestamp;
    }

    //Construct for time-insensitive ShowBlocks
    public ShowBlock(int gameId, String title, String youtubeVideoId, String youtubeCredit, String youtubeChannelId, String g2aLink, int viewAmount, String officialLink, String steamAppId) {
        // platformConcat is never set here, so platformList and sortedPlatformList stay null and
        // the release day, month and year stay 0. setPlatformConcat must be called before
        // getSortedPlatformList or getPlatformsText, and getReleaseMonthText returns an empty
        // string for month 0.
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

    //Getters and Setters
    public int getReleaseId() {
        return releaseId;
    }

    public void setReleaseId(int releaseId) {
        this.releaseId = releaseId;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public int getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(int publisherId) {
        this.publisherId = publisherId;
    }

    public String getFakeDate() {
        return fakeDate;
    }

    public void setFakeDate(String fakeDate) {
        this.fakeDate = fakeDate;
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

    public int getViewAmount() {
        return viewAmount;
    }

    public void setViewAmount(int viewAmount) {
        this.viewAmount = viewAmount;
    }

    public String getOfficialLink() {
        return officialLink;
    }

    public void setOfficialLink(String officialLink) {
        this.officialLink = officialLink;
    }

    public String getPlatformConcat() {
        return platformConcat;
    }

    public void setPlatformConcat(String platformConcat) {
        // platformList is rebuilt from the new string, and the cached sorted list is emptied so
        // that getSortedPlatformList fills it again.
        this.platformConcat = platformConcat;
        this.sortedPlatformList = new ArrayList<>();

        //Retrieve ids from concat string and add them to arrayList
        this.platformList = new ArrayList<>();
        // String.split drops trailing empty strings, so "3,1," gives ids 3 and 1. A leading comma,
        // a doubled comma or spaces such as "3, 1" leave a piece that parseInt rejects.
        String[] stringArray = this.platformConcat.split(",");
        for (String platformId : stringArray) {
            this.platformList.add(Integer.parseInt(platformId));
        }
    }

    public int getReleaseYear() {
        return releaseYear;
    }

    public void setReleaseYear(int releaseYear) {
        this.releaseYear = releaseYear;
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

    public ArrayList<Integer> getPlatformList() {
        // Returns the list held by this object, so changes a caller makes to it change the block's
        // platforms without resetting sortedPlatformList.
        return platformList;
    }

    public ArrayList<Integer> getSortedPlatformList(DatabaseHandler db) {
        // The list is rebuilt only while it is empty. If none of the release's ids match a stored
        // platform, it stays empty and the database is queried again on every call.
        if (sortedPlatformList.isEmpty()) {
            // The outer loop runs over the stored platforms, so the result follows the database
            // order rather than the order in platformConcat. For example, ids 7,3 with stored
            // order 3,5,7 give 3,7. Ids with no stored platform are dropped. An id repeated in
            // platformConcat is added once per occurrence.
            for (Platform storedPlatformObject : db.getAllPlatforms(true, true)) {
                for (Integer releasePlatformId : this.platformList) {
                    if (releasePlatformId == storedPlatformObject.getPlatformId()) {
                        this.sortedPlatformList.add(releasePlatformId);
                    }
                }
            }
        }
        return sortedPlatformList;
    }

    public String getSteamAppId() {
        return steamAppId;
    }

    public void setSteamAppId(String steamAppId) {
        this.steamAppId = steamAppId;
    }

    public String getReleaseMonthText(Context context) {
        String currentMonthName;
            // Months 1 to 12 map to the localized releasemonth strings; any other value falls to
            // the default and yields an empty string.
            switch (this.releaseMonth) {
                case 1:
                    currentMonthName = context.getString(R.string.releasemonth_1);
                    break;
                case 2:
                    currentMonthName = context.getString(R.string.releasemonth_2);
                    break;
                case 3:
                    currentMonthName = context.getString(R.string.releasemonth_3);
                    break;
                case 4:
                    currentMonthName = context.getString(R.string.releasemonth_4);
                    break;
                case 5:
                    currentMonthName = context.getString(R.string.releasemonth_5);
                    break;
                case 6:
                    currentMonthName = context.getString(R.string.releasemonth_6);
                    break;
                case 7:
                    currentMonthName = context.getString(R.string.releasemonth_7);
                    break;
                case 8:
                    currentMonthName = context.getString(R.string.releasemonth_8);
                    break;
                case 9:
                    currentMonthName = context.getString(R.string.releasemonth_9);
                    break;
                case 10:
                    currentMonthName = context.getString(R.string.releasemonth_10);
                    break;
                case 11:
                    currentMonthName = context.getString(R.string.releasemonth_11);
                    break;
                case 12:
                    currentMonthName = context.getString(R.string.releasemonth_12);
                    break;
                default:
                    currentMonthName = "";
                    break;
            }
        return currentMonthName;
    }

    public String getReleaseDateText(Context context) {
        // Joined with single spaces and no validation. A block from the time-insensitive
        // constructor gives "0  0", with two spaces where the empty month name sits.
        return getReleaseDay() + " " + getReleaseMonthText(context) + " " + getReleaseYear();
    }

    public String getPlatformsText(Context context, DatabaseHandler db, String charactersBetweenPlatforms, boolean useAndWord) {
        // platformListCounter tracks the position in the sorted list, so the first name can be
        // written without a separator and the last one can be detected. An empty sorted list
        // returns an empty string.
        int platformListCounter = 0;
        String platformsText = "";
        // getSortedPlatformList fills its cache on this first call, so the size checks inside the
        // loop normally reuse the stored list instead of querying all platforms again.
        for (Integer storedPlatformId : getSortedPlatformList(db)) {
            if (platformListCounter == 0) {
                // Each name is looked up by id with a separate getPlatform call.
                platformsText = db.getPlatform(storedPlatformId, false).getPlatformName();
            } else {
                //Do not use the characters between platformName strings and instead split by ", " if the last platformName should get the word "and" in front of it.
                if (useAndWord) {
                    //We check for the last entry and add the word "and" in front of the platform name if true.
                    if (platformListCounter + 1 == getSortedPlatformList(db).size()) {
                        // Reached when the entry is the last one. Names A, B and C give "A, B and
                        // C", with the localized and word, and two names give "A and B".
                        // charactersBetweenPlatforms is ignored whenever useAndWord is true.
                        platformsText = platformsText + " " + context.getString(R.string.and) + " " + db.getPlatform(storedPlatformId, false).getPlatformName();
                    } else {
                        platformsText = platformsText + ", " + db.getPlatform(storedPlatformId, false).getPlatformName();
                    }
                } else {
                    // Without the and word, every name after the first is preceded by the caller's
                    // separator. For example, a separator of " / " gives "A / B / C".
                    platformsText = platformsText + charactersBetweenPlatforms + db.getPlatform(storedPlatformId, false).getPlatformName();
                }
            }
            //Proceed to next entry.
            platformListCounter++;
        }
        return platformsText;
    }

    public int getRegionId() {
        // Returns -1 unless the region constructor or setRegionId supplied a value.
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public int getCreationTimestamp() {
        // Returns -1 unless the region constructor or setCreationTimestamp supplied a value.
        return creationTimestamp;
    }

    public void setCreationTimestamp(int creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }
}
