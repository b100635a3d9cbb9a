/*
 * Holds the state of one stream of downloaded feed data: result lists, status flags and a single
 * specifically loaded showblock. Each download method first calls initDownload, which marks the
 * loader as downloading, clears the error and update flags and empties all four lists. It then
 * starts an AsyncTask that is given this loader, so the task can reach the same fields, through
 * the getters and setters, that the UI reads. Tasks run on AsyncTask.THREAD_POOL_EXECUTOR, so
 * several can run at once instead of one after another. updatePlatforms is the exception: it
 * leaves the lists alone and only raises blockByPlatformUpdate.
 */
package com.teldatec.gamesfeed.datahandling;

import android.content.Context;
import android.os.AsyncTask;

import com.teldatec.gamesfeed.tasks.DownloadAnnouncedContentTask;
import com.teldatec.gamesfeed.tasks.DownloadContentTask;
import com.teldatec.gamesfeed.tasks.DownloadGameDetailsTask;
import com.teldatec.gamesfeed.tasks.DownloadJustinContentTask;
import com.teldatec.gamesfeed.tasks.DownloadNotifsTask;
import com.teldatec.gamesfeed.tasks.DownloadSpecificShowblockTask;
import com.teldatec.gamesfeed.tasks.DownloadTopContentTask;
import com.teldatec.gamesfeed.tasks.UpdatePlatformsTask;
import com.teldatec.gamesfeed.util.ArticleData;
import com.teldatec.gamesfeed.util.BuyLinkData;
import com.teldatec.gamesfeed.util.OtherReleaseData;
import com.teldatec.gamesfeed.util.ShowBlock;

import java.util.ArrayList;

/**
 * Class that combined web data loading tasks in one easy place.
 * Content is loaded from here into respective members, & UI updated where relevant
 */
public class DataLoader {
    private Context context;
    private DatabaseHandler db;

    // Parsed data
    private ArrayList<ShowBlock> showBlockList;
    /**
     * All four lists start empty and non-null in init. A setter stores the given list itself, not
     * a copy, so the next initDownload also clears that caller's list.
     */
    private ArrayList<OtherReleaseData> otherReleaseDataList;
    private ArrayList<BuyLinkData> buyLinkDataList;
    private ArrayList<ArticleData> articleDataList;

    // General
    private boolean errorLoading = false;
    private boolean requiresUpdate = false;
    private boolean downloading = false;
    private boolean finalPage = false;
    private boolean blockByPlatformUpdate = false;
    /**
     * GENERAL when the two-argument constructor is used; otherwise whatever type the caller
     * passes.
     */
    private DataLoaderType thisDataLoaderType; // The DataLoader "type" associated with this DataLoader

    // Showblock loaded by a specific showblock download
    private ShowBlock specificallyLoadedShowblock;

    /**
     * Read from the system property gamesfeed.server when it is set, otherwise the built-in
     * default; the value is fixed once the class is loaded.
     */
    public static final String BASE_URL = System.getProperty("gamesfeed.server", "https://api.example/feed/v1/");

    public static final int CONNECTION_TIMEOUT = 7500;
    public static final int READ_TIMEOUT = 15000;

    // Constructors

    public DataLoader(Context context, DatabaseHandler db) {
        // Both constructors go through init, so the lists always exist; only the stored type
        // differs.
        init(context, db);
        thisDataLoaderType = DataLoaderType.GENERAL;
    }

    public DataLoader(Context context, DatabaseHandler db, DataLoaderType dlt) {
        init(context, db);
        thisDataLoaderType = dlt;
    }

    private void init(Context context, DatabaseHandler db) {
        this.context = context;
        this.db = db;

        showBlockList = new ArrayList<>();
        otherReleaseDataList = new ArrayList<>();
        buyLinkDataList = new ArrayList<>();
        articleDataList = new ArrayList<>();
    }

    public boolean getErrorLoading() { return errorLoading; }
    public void setErrorLoading(boolean errorLoading) { this.errorLoading = errorLoading; }

    public boolean getRequiresUpdate() { return requiresUpdate; }
    public void setRequiresUpdate(boolean requiresUpdate) { this.requiresUpdate = requiresUpdate; }

    /**
     * initDownload runs on the calling thread before the task is created, so from the moment this
     * returns readers see downloading as true and all lists empty.
     */
    public void downloadContent(int page, String filterString, String gameString, String searchQuery, String regionId, String mIdToken) {

        initDownload();

        DownloadContentTask downloadContentTask = new DownloadContentTask(context, this, page, filterString, gameString, searchQuery, regionId, mIdToken);
        downloadContentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void downloadTopContent(int page) {

        initDownload();

        DownloadTopContentTask downloadTopContentTask = new DownloadTopContentTask(context, this, page);
        downloadTopContentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void downloadJustinContent(int page, String filterString, String regionId) {

        initDownload();

        DownloadJustinContentTask downloadJustinContentTask = new DownloadJustinContentTask(context, this, page, filterString, regionId);
        downloadJustinContentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void downloadAnnouncedContent(String filterString, String regionId) {

        initDownload();

        DownloadAnnouncedContentTask downloadAnnouncedContentTask = new DownloadAnnouncedContentTask(context, this, filterString, regionId);
        downloadAnnouncedContentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void downloadNotifications(String notifsList, String dateString, String regionId) {

        initDownload();

        DownloadNotifsTask downloadNotifsTask = new DownloadNotifsTask(context, this, notifsList, dateString, regionId);
        downloadNotifsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isDownloading() { return downloading; }
    public void setDownloading(boolean downloading) { this.downloading = downloading; }

    /**
     * Returns the live list, which initDownload empties in place on the next download.
     */
    public ArrayList<ShowBlock> getShowBlockList() { return showBlockList; }
    public void setShowBlockList(ArrayList<ShowBlock> showBlockList) { this.showBlockList = showBlockList; }

    public void clearShowBlockList() {
        showBlockList.clear();
    }

    public boolean isFinalPage() {
        return finalPage;
    }

    public void setFinalPage(boolean finalPage) {
        this.finalPage = finalPage;
    }

    /**
     * The block flag is raised before the task starts, so it is already true when this method
     * returns; in this class only setBlockByPlatformUpdate lowers it again.
     */
    public void updatePlatforms(boolean firstEver) {
        setBlockByPlatformUpdate(true);
        UpdatePlatformsTask updatePlatformsTask = new UpdatePlatformsTask(context, this, firstEver);
        updatePlatformsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Set when a platform update is started
    public boolean getBlockByPlatformUpdate() {
        return blockByPlatformUpdate;
    }

    public void setBlockByPlatformUpdate(boolean blockByPlatformUpdate) {
        this.blockByPlatformUpdate = blockByPlatformUpdate;
    }

    public void downloadGameDetails(int gameId, int releaseId, String regionId) {

        initDownload();

        DownloadGameDetailsTask downloadGameDetailsTask = new DownloadGameDetailsTask(context, this, gameId, releaseId, regionId);
        downloadGameDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void clearOtherReleaseDataList() {
        otherReleaseDataList.clear();
    }

    public void setOtherReleaseDataList(ArrayList<OtherReleaseData> otherReleaseDataList) {
        this.otherReleaseDataList = otherReleaseDataList;
    }

    public ArrayList<OtherReleaseData> getOtherReleaseDataList() {
        return otherReleaseDataList;
    }

    public void clearBuyLinkDataList() {
        buyLinkDataList.clear();
    }

    public void setBuyLinkDataList(ArrayList<BuyLinkData> buyLinkDataList) {
        this.buyLinkDataList = buyLinkDataList;
    }

    public ArrayList<BuyLinkData> getBuyLinkDataList() {
        return buyLinkDataList;
    }

    public void clearArticleDataList() {
        articleDataList.clear();
    }

    public void setArticleDataList(ArrayList<ArticleData> articleDataList) {
        this.articleDataList = articleDataList;
    }

    public ArrayList<ArticleData> getArticleDataList() {
        return articleDataList;
    }

    /**
     * initDownload does not reset specificallyLoadedShowblock, so the previous value stays
     * readable until it is replaced.
     */
    public void downloadSpecificShowblock(int releaseId, String regionId) {

        initDownload();

        DownloadSpecificShowblockTask downloadSpecificShowblockTask = new DownloadSpecificShowblockTask(context, this, releaseId, regionId);
        downloadSpecificShowblockTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloading is raised first, and the lists are emptied rather than replaced, so any
     * reference a caller already holds sees the empty state at once.
     */
    public void initDownload() {
        // Clear collections prior to starting download, & also render data unavailable, so it cannot be accessed during download
        setDownloading(true);
        setErrorLoading(false);
        setRequiresUpdate(false);
        clearShowBlockList();
        clearOtherReleaseDataList();
        clearBuyLinkDataList();
        clearArticleDataList();
    }

    public ShowBlock getSpecificallyLoadedShowblock() {
        return specificallyLoadedShowblock;
    }

    public void setSpecificallyLoadedShowblock(ShowBlock specificallyLoadedShowblock) {
        this.specificallyLoadedShowblock = specificallyLoadedShowblock;
    }

    public DataLoaderType getThisDataLoaderType() {
        return thisDataLoaderType;
    }

    public void setThisDataLoaderType(DataLoaderType thisDataLoaderType) {
        this.thisDataLoaderType = thisDataLoaderType;
    }

    // ENUM - the kind of data stream a DataLoader serves
    public static enum DataLoaderType {
        GENERAL,
        GAMESFEED,
        WATCHLIST,
        ANNOUNCED,
        LAST3DAYS
    }
}
