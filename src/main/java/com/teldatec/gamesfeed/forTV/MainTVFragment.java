/*
 * Builds the TV home screen as a Leanback browse grid with five rows: the game feed, the
 * watchlist, announced games, the last three days, and settings. Each content row has its own
 * DataLoader. A refresh or append first starts that loader's download, then launches a
 * DownloadTask that waits for the loader to finish and, back on the main thread, copies its
 * ShowBlocks into the row's adapter. Per-row page counters decide whether a result replaces the
 * row or extends it. Selecting a card near a row's end asks for the next page, and onResume
 * reloads when the favorites, the platform filter or the data's age changed.
 */
package com.teldatec.gamesfeed.forTV;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.teldatec.gamesfeed.MApp;
import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.TVActivity;
import com.teldatec.gamesfeed.TVGameDetails;
import com.teldatec.gamesfeed.TVSettingsActivity;
import com.teldatec.gamesfeed.datahandling.DataLoader;
import com.teldatec.gamesfeed.datahandling.DatabaseHandler;
import com.teldatec.gamesfeed.tasks.CleanCacheTask;
import com.teldatec.gamesfeed.util.ShowBlock;

/**
 * The fragment is its own selection and click listener, so every card selected or clicked in any
 * row arrives at onItemSelected and onItemClicked.
 */
public class MainTVFragment extends BrowseFragment implements
        OnItemViewSelectedListener, OnItemViewClickedListener {
    private static final String TAG = BrowseFragment.class.getSimpleName();
    private static final int SETTINGS_SIGNIN_INDEX = 0;
    /**
     * How close to a row's end the selection must come before the next page is requested: with 20
     * cards, indexes 16 to 19 pass the check "index > 20 - 5".
     */
    private static final int LOAD_INTERVAL = 5;

    /**
     * Holds the ListRows in the order initiateRows adds them, which is the order the headers
     * appear in.
     */
    private ArrayObjectAdapter mRowsAdapter;
    private GamesFeedBackgroundManager mGamesFeedBackgroundManager;

    /**
     * Row adapters. The four content rows are filled by clearAdapters and addToAdapters from their
     * loaders, except the non-premium last-3-days placeholder; the settings row is filled once by
     * fillSettings.
     */
    private ArrayObjectAdapter gamesFeedAOA;
    private ArrayObjectAdapter watchlistAOA;
    private ArrayObjectAdapter announcedAOA;
    private ArrayObjectAdapter last3daysAOA;
    private ArrayObjectAdapter settingsAOA;

    /**
     * Added at the start of each full refresh and removed either when the game feed task finishes
     * or when the refresh finds no connection.
     */
    private SpinnerFragment mSpinnerFragment;

    private DatabaseHandler db;
    /**
     * Each loader keeps its own download state (downloading, final page, error, requires-update)
     * and its ShowBlock list, which DownloadTask and addToAdapters read.
     */
    private DataLoader gamesFeedDL;
    private DataLoader watchlistDL;
    private DataLoader announcedDL;
    private DataLoader last3daysDL;

    /**
     * Index of the next page to request for each paged row. A full refresh resets it to 0 and each
     * successful load increments it, so 0 in onPostExecute means the row's contents are replaced.
     * The announced row has no counter and is always replaced.
     */
    private int gamesFeedDataPage;
    private int watchlistDataPage;
    private int last3daysDataPage;

    /**
     * Snapshots of the favorites and filter preferences as they were when last loaded; onResume
     * compares them with the current values.
     */
    private String lastLoadedFavoritedGamesList;
    private String lastLoadedFilter;
    /**
     * Seconds since the epoch, truncated to int, taken when the last full refresh was requested.
     */
    private int lastLoadedTimestamp;

    /**
     * Default shared preferences, read for the region ("pref_region", default "1"), the platform
     * filter, the favorites and the sign-in flag.
     */
    private SharedPreferences preferences;

    /**
     * Kept so processSigninResponse can retitle the sign-in card. It is created even when Play
     * Services is unavailable and the card is never added to the row.
     */
    private TVSettingsItem googleSignInTSI;

    /**
     * Whether the last-3-days row was built for premium. The refreshes follow the row as built.
     */
    private boolean last3daysPremium;

    /**
     * One guard shared by all three paged rows, so only one append runs at a time across them. It
     * is set in onItemSelected and cleared by onPostExecute of every DownloadTask, or by
     * startAppending when offline.
     */
    private boolean temporaryLoadingBlock = false; //used because sometimes it takes a while to start loading, this prevents double adding
    /**
     * Lets onResume skip the resume right after onCreate, because onCreate has already started the
     * loads.
     */
    private boolean initialStartup = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One screen-view hit is sent for each creation of the fragment.
        MApp.tracker().setScreenName("TV " + getString(R.string.title_fragment_main));
        MApp.tracker().send(new HitBuilders.ScreenViewBuilder().build());

        db = new DatabaseHandler(getActivity());

        // The four loaders share one DatabaseHandler and differ only in type, which later selects
        // their row and request.
        gamesFeedDL = new DataLoader(getActivity(),db, DataLoader.DataLoaderType.GAMESFEED);
        watchlistDL = new DataLoader(getActivity(),db, DataLoader.DataLoaderType.WATCHLIST);
        announcedDL = new DataLoader(getActivity(),db, DataLoader.DataLoaderType.ANNOUNCED);
        last3daysDL = new DataLoader(getActivity(),db, DataLoader.DataLoaderType.LAST3DAYS);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        //make sure the list of platforms is loaded
        gamesFeedDL.updatePlatforms(false);


        // Order matters: initiateStructure creates mRowsAdapter before initiateRows adds rows to
        // it, and every row adapter must exist before startRefreshingAll, because onPostExecute
        // writes into them.
        setupFragment();
        initiateStructure();
        initiateRows();

        // Recorded here too, so that onResume has values to compare after an offline start.
        lastLoadedFavoritedGamesList = getFavoritedGamesString();
        lastLoadedFilter = getFilterString();

        // Offline, the rows stay as initiateRows left them: settings filled, the last-3-days row
        // possibly showing its placeholder, and the other rows empty under the error fragment.
        if(isOnline())
            startRefreshingAll();
        else
            showNoInternetError();
    }

    /**
     * Sets the branding, enables the header column with back-to-headers navigation, and installs
     * the header presenter.
     */
    private void setupFragment() {
        setBadgeDrawable(getActivity().getResources().getDrawable(
                R.drawable.guidedstepicon));
        setTitle(getString(R.string.app_name)); // Badge, when set, takes
        // precedent over title
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);
        // set fastLane (or headers) background color
        setBrandColor(getResources().getColor(R.color.appthemecolor));
        // set search icon color
        setSearchAffordanceColor(getResources().getColor(
                R.color.appthemecolordark));

        // Every header object gets a new IconHeaderItemPresenter, whatever type it is.
        setHeaderPresenterSelector(new PresenterSelector() {

            @Override
            public Presenter getPresenter(Object o) {
                return new IconHeaderItemPresenter();
            }
        });
    }

    /**
     * Installs the rows adapter and both listeners and creates the background manager that later
     * selections and loads update.
     */
    private void initiateStructure() {
        // The ListRowPresenter renders each ListRow; the cards inside use the presenter given to
        // that row's own adapter.
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(mRowsAdapter);
        // Set Listeners to verify what Rows are being clicked
        setOnItemViewSelectedListener(this);
        setOnItemViewClickedListener(this);

        // prepare background
        mGamesFeedBackgroundManager = new GamesFeedBackgroundManager(getActivity());
    }

    /**
     * Adds the five rows with header ids 0 to 4 in the order game feed, watchlist, announced, last
     * three days, settings.
     */
    private void initiateRows() {
        // Each row needs to have an allocated IconHeaderItem (that displays the
        // row header)
        // *IconHeaderItem is an extension of HeaderItem that contains a label
        // and icon path

        // Initiate GamesFeed Row
        IconHeaderItem gridItemPresenterHeader = new IconHeaderItem(0L,
                getString(R.string.title_fragment_main),
                R.drawable.menu_gamesfeed_white);
        GridItemPresenter mGridPresenter = new GridItemPresenter();
        gamesFeedAOA = new ArrayObjectAdapter(mGridPresenter);

        mRowsAdapter.add(new ListRow(gridItemPresenterHeader, gamesFeedAOA));

        // Initiate Watchlist Row
        IconHeaderItem gridItemPresenterHeaderWatchlist = new IconHeaderItem(1L,
                getString(R.string.title_fragment_watchlist),
                R.drawable.menu_watchlist_white);

        GridItemPresenter mGridPresenterWatchlist = new GridItemPresenter();
        watchlistAOA = new ArrayObjectAdapter(mGridPresenterWatchlist);
        mRowsAdapter.add(new ListRow(gridItemPresenterHeaderWatchlist,
                watchlistAOA));

        // Initiate Announced Row
        IconHeaderItem gridItemPresenterHeaderAnnounced = new IconHeaderItem(2L,
                getString(R.string.title_fragment_announced),
                R.drawable.menu_announced_white);

        GridItemPresenter mGridPresenterAnnounced = new GridItemPresenter();
        announcedAOA = new ArrayObjectAdapter(mGridPresenterAnnounced);
        mRowsAdapter.add(new ListRow(gridItemPresenterHeaderAnnounced, announcedAOA));

        // Initiate Last3Days Row
        IconHeaderItem gridItemPresenterHeaderLast3Days = new IconHeaderItem(3L,
                getString(R.string.title_fragment_justin),
                R.drawable.menu_justin_white);
        // Premium status is read only here. A later purchase does not rebuild the row, and the
        // refresh and append paths check this flag, so loads keep matching the row as it was
        // built.
        last3daysPremium = isPremiumUser();
        if (last3daysPremium) {
            GridItemPresenter mGridPresenterLast3Days = new GridItemPresenter();
            last3daysAOA = new ArrayObjectAdapter(mGridPresenterLast3Days);
            mRowsAdapter.add(new ListRow(gridItemPresenterHeaderLast3Days,last3daysAOA));
        } else {
            // Non-premium: the row gets a settings presenter because it holds a TVSettingsItem
            // instead of ShowBlocks. With the flag false, startRefreshingAll never loads this row,
            // so the placeholder remains.
            GridSettingsItemPresenter mGridSettingsPresenterLast3Days = new GridSettingsItemPresenter();
            last3daysAOA = new ArrayObjectAdapter(mGridSettingsPresenterLast3Days);
            mRowsAdapter.add(new ListRow(gridItemPresenterHeaderLast3Days,last3daysAOA));
            // Its PREMIUMFEATURE type makes onItemClicked open the premium feature dialog.
            last3daysAOA.add(new TVSettingsItem(
                    getResources().getString(R.string.TV_main_premiumfeature),
                    getResources().getDrawable(R.drawable.tvsettings_ic_premium),
                    TVSettingsItem.TVSettingsItemType.PREMIUMFEATURE));
        }

        // Initiate Settings Row
        IconHeaderItem gridItemPresenterHeaderSettings = new IconHeaderItem(4L,
                getString(R.string.title_fragment_preferences),
                R.drawable.menu_settings_white);
        GridSettingsItemPresenter mGridPresenterSettings = new GridSettingsItemPresenter();
        // Settings cards use GridSettingsItemPresenter, and onItemClicked dispatches on each
        // card's TVSettingsItemType.
        settingsAOA = new ArrayObjectAdapter(mGridPresenterSettings);
        mRowsAdapter.add(new ListRow(gridItemPresenterHeaderSettings, settingsAOA));
        fillSettings();
    }

    /**
     * Adds the cards premium, filter, region, the optional sign-in card, then about: four or five
     * items.
     */
    private void fillSettings() {
        settingsAOA.add(new TVSettingsItem(
                getResources().getString(R.string.title_fragment_donate),
                getResources().getDrawable(R.drawable.tvsettings_ic_premium),
                TVSettingsItem.TVSettingsItemType.PREMIUM));

        settingsAOA.add(new TVSettingsItem(
                getResources().getString(R.string.action_filter),
                getResources().getDrawable(R.drawable.tvsettings_ic_filter),
                TVSettingsItem.TVSettingsItemType.FILTER));

        settingsAOA.add(new TVSettingsItem(
                getResources().getString(R.string.pref_region),
                getResources().getDrawable(R.drawable.tvsettings_ic_region),
                TVSettingsItem.TVSettingsItemType.REGION));

        // The first title follows the stored sign-in flag; processSigninResponse changes it after
        // a sign-in attempt.
        if(preferences.getBoolean("isGoogleSignedIn", false))
            googleSignInTSI = new TVSettingsItem(
                    getResources().getString(R.string.pref_other_googlesignin_negative),
                    getResources().getDrawable(R.drawable.tvsettings_ic_signin),
                    TVSettingsItem.TVSettingsItemType.SIGNIN);
        else
            googleSignInTSI = new TVSettingsItem(
                    getResources().getString(R.string.TV_guidedstep_signin),
                    getResources().getDrawable(R.drawable.tvsettings_ic_signin),
                    TVSettingsItem.TVSettingsItemType.SIGNIN);


        // The sign-in card is shown only when Play Services reports SUCCESS.
        if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
            settingsAOA.add(googleSignInTSI);
        }

        settingsAOA.add(new TVSettingsItem(
                getResources().getString(R.string.title_fragment_about),
                getResources().getDrawable(R.drawable.tvsettings_ic_about),
                TVSettingsItem.TVSettingsItemType.ABOUT));
    }


    /**
     * True only when there is an active network and it reports connected; a null active network
     * counts as offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Checks the connection again because onResume and the filter change call this directly. Each
     * of the four rows is skipped while its loader is still downloading, and the last-3-days row
     * is also skipped when it was built without premium.
     */
    private void startRefreshingAll() {
        if(isOnline()) {
            // A new spinner is added on every call and the field is overwritten.
            mSpinnerFragment = new SpinnerFragment();
            getFragmentManager().beginTransaction().add(R.id.tvactivity_container, mSpinnerFragment).commit();

            // prevent refreshing when game feed data is already being pulled right now
            if(!gamesFeedDL.isDownloading()) {

                // Page 0 makes onPostExecute clear the row before adding, and resetting the
                // final-page flag allows appending again.
                gamesFeedDataPage = 0;
                gamesFeedDL.setFinalPage(false);

                // The time is taken when the request starts, not when it finishes, and onResume
                // compares it with the one-hour limit.
                long unixTime = System.currentTimeMillis() / 1000L;
                lastLoadedTimestamp = (int) unixTime;

                // Requests page 0 with the current filter and region; the favorites and id token
                // are null for the game feed.
                gamesFeedDL.downloadContent(
                        0, getFilterString(), null, null, preferences.getString("pref_region", "1"), null);
                // The task only waits on the loader; the download itself was started by the call
                // above.
                DownloadTask downloadTask = new DownloadTask(gamesFeedDL);
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.alreadyrefreshing), Toast.LENGTH_SHORT).show();

            // prevent refreshing when watchlist is already being pulled right now
            if(!watchlistDL.isDownloading()) {

                watchlistDataPage = 0;
                watchlistDL.setFinalPage(false);

                // Recording the favorites here lets onResume spot a later change and refresh only
                // the watchlist.
                lastLoadedFavoritedGamesList = preferences.getString(getString(R.string.preferences_key_favorites), "0");

                // The watchlist needs the signed-in user's id token, taken from the hosting
                // activity cast to GamesFeedTVActivity, so this fragment must be hosted by that
                // activity.
                watchlistDL.downloadContent(0,getFilterString(),
                        getFavoritedGamesString(),
                        null,
                        preferences.getString("pref_region", "1"),
                        (((GamesFeedTVActivity)getActivity()).getIdToken()));

                DownloadTask downloadTask = new DownloadTask(watchlistDL);
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }


            // The announced row is not paged, so its result always replaces the row.
            if(!announcedDL.isDownloading()) {
                announcedDL.setFinalPage(false);
                announcedDL.downloadAnnouncedContent(getFilterString(), preferences.getString("pref_region", "1"));

                DownloadTask downloadTask = new DownloadTask(announcedDL);
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }


            // Loads only when the row was built for premium; otherwise the placeholder card stays
            // in place.
            if(!last3daysDL.isDownloading() && last3daysPremium) {
                last3daysDataPage = 0;
                last3daysDL.setFinalPage(false);

                last3daysDL.downloadJustinContent(last3daysDataPage, getFilterString(), preferences.getString("pref_region", "1") );

                DownloadTask downloadTask = new DownloadTask(last3daysDL);
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // Removes any spinner from an earlier refresh before the error fragment is shown.
            if(mSpinnerFragment != null)
                getFragmentManager().beginTransaction().remove(mSpinnerFragment).commit();
            showNoInternetError();
        }
    }

    //when favorited games are modified, call this function instead (performance)
    private void refreshWatchlistOnly() {
        // Same as the watchlist part of startRefreshingAll but without a spinner: the page
        // restarts at 0, so the result replaces the row.
        if(isOnline()) {
            // prevent refreshing when watchlist is already being pulled right now
            if(!watchlistDL.isDownloading()) {

                watchlistDataPage = 0;
                watchlistDL.setFinalPage(false);

                lastLoadedFavoritedGamesList = preferences.getString(getString(R.string.preferences_key_favorites), "0");
                watchlistDL.downloadContent(0,getFilterString(),
                        getFavoritedGamesString(),
                        null,
                        preferences.getString("pref_region", "1"),
                        (((GamesFeedTVActivity)getActivity()).getIdToken()));

                DownloadTask downloadTask = new DownloadTask(watchlistDL);
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else showNoInternetError();
    }

    /**
     * Requests the next page for the given loader, using that row's page counter. Only the game
     * feed, watchlist and last-3-days types are handled, which are the three loaders
     * onItemSelected passes in.
     */
    private void startAppending(DataLoader dl) {
        if(isOnline()) {
            if(dl.getThisDataLoaderType() == DataLoader.DataLoaderType.GAMESFEED) {
                if(!dl.isDownloading()) {
                    // gamesFeedDataPage was already incremented by the last successful load, so
                    // this asks for the page after the ones shown.
                    dl.downloadContent(
                            gamesFeedDataPage, getFilterString(), null, null, preferences.getString("pref_region", "1"), null);
                    DownloadTask downloadTask = new DownloadTask(dl);
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.alreadyrefreshing), Toast.LENGTH_LONG).show();
            }
            else if(dl.getThisDataLoaderType() == DataLoader.DataLoaderType.WATCHLIST) {
                 if(!dl.isDownloading()) {

                    // Here the id token is taken from the hosting activity cast to TVActivity.
                    dl.downloadContent(watchlistDataPage,getFilterString(),
                            getFavoritedGamesString(),
                            null,
                            preferences.getString("pref_region", "1"),
                            (((TVActivity)getActivity()).getIdToken()));

                    DownloadTask downloadTask = new DownloadTask(dl);
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.alreadyrefreshing), Toast.LENGTH_LONG).show();
            }
            else if(dl.getThisDataLoaderType() == DataLoader.DataLoaderType.LAST3DAYS) {
                // Requires both an idle loader and a premium row; otherwise the already-refreshing
                // toast is shown.
                if(!dl.isDownloading() && last3daysPremium) {
                    dl.downloadJustinContent(last3daysDataPage,getFilterString(), preferences.getString("pref_region", "1"));

                    DownloadTask downloadTask = new DownloadTask(dl);
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.alreadyrefreshing), Toast.LENGTH_LONG).show();
            }
        } else {
            // No DownloadTask starts to release the guard set in onItemSelected.
            temporaryLoadingBlock = false;
            // The error fragment is added over the rows; the rows keep what they already show.
            showNoInternetError();
        }
    }


    /**
     * Picks the row adapter that matches the loader's type and empties it; a type without a branch
     * changes nothing.
     */
    private void clearAdapters(DataLoader dl) {
        if(dl.getThisDataLoaderType() == DataLoader.DataLoaderType.GAMESFEED)
            gamesFeedAOA.clear();
        else if(dl.getThisDataLoaderType() == DataLoader.DataLoaderType.WATCHLIST)
            watchlistAOA.clear();
        else if(dl.getThisDataLoaderType() == DataLoader.DataLoaderType.ANNOUNCED)
            announcedAOA.clear();
        else if(dl.getThisDataLoaderType() == DataLoader.DataLoaderType.LAST3DAYS)
            last3daysAOA.clear();
    }

    /**
     * Appends every ShowBlock in the loader's current list to its row. It runs after clearAdapters
     * for page 0 and alone for later pages.
     */
    private void addToAdapters(DataLoader dl) {
        if(dl.getThisDataLoaderType() == DataLoader.DataLoaderType.GAMESFEED)
            for (ShowBlock s : gamesFeedDL.getShowBlockList()) {
                gamesFeedAOA.add(s);
            }
        else if(dl.getThisDataLoaderType() == DataLoader.DataLoaderType.WATCHLIST)
            for (ShowBlock s : watchlistDL.getShowBlockList())
                watchlistAOA.add(s);
        else if(dl.getThisDataLoaderType() == DataLoader.DataLoaderType.ANNOUNCED)
            for (ShowBlock s : announcedDL.getShowBlockList())
                announcedAOA.add(s);
        else if(dl.getThisDataLoaderType() == DataLoader.DataLoaderType.LAST3DAYS)
            for (ShowBlock s : last3daysDL.getShowBlockList())
                last3daysAOA.add(s);
    }


    /**
     * Reads the platform filter (default "0") and also stores it as lastLoadedFilter, so every
     * request built with it records the filter onResume compares against.
     */
    private String getFilterString() {
        lastLoadedFilter = preferences.getString(getString(R.string.preferences_key_filter_platforms), "0");

        String filterString = preferences.getString(getString(R.string.preferences_key_filter_platforms), "0");

        return filterString;
    }

    /**
     * Favorites string, default "0", sent with watchlist requests.
     */
    private String getFavoritedGamesString() {
        String favoritedGamesString = preferences.getString(getString(R.string.preferences_key_favorites), "0");

        return favoritedGamesString;
    }

    /**
     * Runs CleanCacheTask on the shared DatabaseHandler with false as its flag.
     */
    private void cleanCache() { //executed after the Game Feed loads successfully
        new CleanCacheTask(getActivity(), db,false).execute();
    }

    /**
     * Moves the background to the selected card and decides whether to append, checking the game
     * feed, watchlist and last-3-days rows in that order. Cards in the announced row match none of
     * them and never trigger an append.
     */
    @Override
    public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                               RowPresenter.ViewHolder rowViewHolder, Row row) {

        if (item instanceof ShowBlock) {
            // The background changes after a delay rather than immediately.
            mGamesFeedBackgroundManager.updateBackgroundWithDelay((ShowBlock) item);


            // indexOf returns -1 when the card is not in this row, which is how the card's row is
            // found.
            if(gamesFeedAOA.indexOf((ShowBlock) item) > -1) {
                // only try to load more when close to the bottom mark (but don't try to load if it's loading right now)
                if(gamesFeedAOA.indexOf((ShowBlock) item) > (gamesFeedAOA.size()-LOAD_INTERVAL)
                        && !gamesFeedDL.isDownloading() && !gamesFeedDL.isFinalPage() && !temporaryLoadingBlock) {
                    // The guard is set before startAppending so that further selections do not
                    // start a second append before the loader reports downloading.
                    temporaryLoadingBlock = true;
                    startAppending(gamesFeedDL);
                }
            }
            else if (watchlistAOA.indexOf((ShowBlock) item) > -1) {
                if(watchlistAOA.indexOf((ShowBlock) item) > (watchlistAOA.size()-LOAD_INTERVAL)
                        && !watchlistDL.isDownloading() && !watchlistDL.isFinalPage() && !temporaryLoadingBlock) {
                    temporaryLoadingBlock = true;
                    startAppending(watchlistDL);
                }
            }
            else if(last3daysAOA.indexOf((ShowBlock)item) > -1) {
                if(last3daysAOA.indexOf((ShowBlock) item) > (last3daysAOA.size()-LOAD_INTERVAL)
                        && !last3daysDL.isDownloading() && !last3daysDL.isFinalPage() && !temporaryLoadingBlock) {
                    temporaryLoadingBlock = true;
                    startAppending(last3daysDL);
                }
            }
        } else
            mGamesFeedBackgroundManager.clearBackground();
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                              RowPresenter.ViewHolder rowViewHolder, Row row) {
        // A ShowBlock opens the details screen, with both its release id and the whole block as
        // extras.
        if (item instanceof ShowBlock) {
            ShowBlock showBlock = (ShowBlock)item;
            Intent i = new Intent(getActivity(), TVGameDetails.class);
            i.putExtra("releaseId", showBlock.getReleaseId());
            i.putExtra("showBlock", showBlock);

            //check if watchlist contains this ShowBlock
            i.putExtra("openedFromWatchlist", (watchlistAOA.indexOf(showBlock)>-1 ? true : false));
            getActivity().startActivity(i);

        }
        // Settings cards dispatch on their type. Region, filter and premium all open
        // TVSettingsActivity, told apart by the extras: region true; region false with filter
        // true; or both false.
        if (item instanceof TVSettingsItem) {
            TVSettingsItem tvsI = (TVSettingsItem) item;
            if (tvsI.getTVSettingsItemType() == TVSettingsItem.TVSettingsItemType.ABOUT) {
                showAboutDialog();
            } else if (tvsI.getTVSettingsItemType() == TVSettingsItem.TVSettingsItemType.PREMIUMFEATURE) {
                showPremiumFeatureDialog();
            } else if (tvsI.getTVSettingsItemType() == TVSettingsItem.TVSettingsItemType.SIGNIN) {
                processSigninSettingClick();
            } else if (tvsI.getTVSettingsItemType() == TVSettingsItem.TVSettingsItemType.REGION) {
                Intent i = new Intent(getActivity(), TVSettingsActivity.class);
                i.putExtra("region", true);
                getActivity().startActivity(i);
            } else if (tvsI.getTVSettingsItemType() == TVSettingsItem.TVSettingsItemType.FILTER) {
                Intent i = new Intent(getActivity(), TVSettingsActivity.class);
                i.putExtra("region", false);
                i.putExtra("filter", true);
                getActivity().startActivity(i);
            } else if (tvsI.getTVSettingsItemType() == TVSettingsItem.TVSettingsItemType.PREMIUM) {
                Intent i = new Intent(getActivity(), TVSettingsActivity.class);
                i.putExtra("region", false);
                i.putExtra("filter", false);
                getActivity().startActivity(i);
            }
        }
    }

    /**
     * Each call adds a new error fragment over the container, so a refresh where several rows fail
     * can add several.
     */
    private void showNoInternetError() {
        TVErrorFragment mTVErrorFragment = new TVErrorFragment();
        Bundle args = new Bundle();
        args.putString(TVErrorFragment.TVERRORFRAGMENT_ARG_TYPE, TVErrorFragment.TVERRORFRAGMENT_TYPE_NOCONNECTION);
        mTVErrorFragment.setArguments(args);
        getFragmentManager().beginTransaction().add(R.id.tvactivity_container, mTVErrorFragment).commit();
    }

    /**
     * Same as showNoInternetError but with the requires-update error type, shown when a loader
     * reports that it needs an update.
     */
    private void showRequiresUpdateError() {
        TVErrorFragment mTVErrorFragment = new TVErrorFragment();
        Bundle args = new Bundle();
        args.putString(TVErrorFragment.TVERRORFRAGMENT_ARG_TYPE, TVErrorFragment.TVERRORFRAGMENT_TYPE_REQUIRESUPDATE);
        mTVErrorFragment.setArguments(args);
        getFragmentManager().beginTransaction().add(R.id.tvactivity_container, mTVErrorFragment).commit();
    }

    /**
     * After the first resume, at most one reload runs, in this order of priority: a changed
     * favorites list refreshes only the watchlist, a changed filter refreshes everything, and data
     * older than an hour refreshes everything.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(!initialStartup) {
            long unixTime = System.currentTimeMillis() / 1000L;

            // contentEquals compares the text of the stored snapshot with the current preference
            // value.
            if (!lastLoadedFavoritedGamesList.contentEquals(preferences.getString(getString(R.string.preferences_key_favorites), "0")))
                refreshWatchlistOnly();
            else if (!lastLoadedFilter.contentEquals(preferences.getString(getString(R.string.preferences_key_filter_platforms), "0")))
                startRefreshingAll();
            else if (lastLoadedTimestamp < ((int) unixTime - 3600)) //we refresh when the data hasn't been loaded within the last hour
                startRefreshingAll();
        } else initialStartup = false;
    }

    /**
     * The version stays "?" when the package lookup throws.
     */
    private void showAboutDialog() {
        String versionName = "?";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
        }

        // The dialog has a single OK button whose listener does nothing; pressing it only closes
        // the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.title_fragment_about))
                .setMessage(getString(R.string.about_text) + "\nVersion: v" + versionName)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }

    /**
     * Informational dialog for the non-premium last-3-days placeholder, with the two message
     * blocks on separate lines.
     */
    private void showPremiumFeatureDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.TV_main_premiumfeature))
                .setMessage(getString(R.string.justin_premium_block1) + "\n" + getString(R.string.justin_premium_block2))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }

    // Google sign in follows below

    private void processSigninSettingClick() {
        // Sign-in and sign-out are handled by the hosting activity, which reports the outcome
        // through processSigninResponse.
        if (preferences.getBoolean("isGoogleSignedIn", false)) {
            //user was signed in, so now attempts to log out
            ((GamesFeedTVActivity) getActivity()).signOutWithGoogle();
        } else
            ((GamesFeedTVActivity) getActivity()).signInWithGoogle();
    }

    /**
     * On sign-in the card is retitled and then TVActivity is started while this activity finishes,
     * so the screen is rebuilt. On failure or sign-out only the card title changes.
     */
    public void processSigninResponse(boolean signedIn) {
        if (signedIn) {
            if (googleSignInTSI != null) {
                googleSignInTSI.setTitle(getString(R.string.pref_other_googlesignin_negative));
                // Notifies the settings adapter of changes in positions 0 to 9 so the retitled
                // card is drawn again.
                settingsAOA.notifyArrayItemRangeChanged(0, 10);
            }

            Intent i = new Intent(getActivity(), TVActivity.class);
            getActivity().startActivity(i);
            getActivity().finish();
        } else {
            if (googleSignInTSI != null) {
                googleSignInTSI.setTitle(getString(R.string.TV_guidedstep_signin));
                settingsAOA.notifyArrayItemRangeChanged(0, 10);
            }
        }
    }

    //function used for premium features
    public boolean isPremiumUser() {
        // Any one of the nine stored purchase or promo flags makes the user premium; all default
        // to false, so missing keys mean non-premium.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        //any donation, premium purchase or premium promo counts
        if (preferences.getBoolean(getString(R.string.pref_iap_donation0), false)
                || preferences.getBoolean(getString(R.string.pref_iap_donation1), false)
                || preferences.getBoolean(getString(R.string.pref_iap_donation2), false)
                || preferences.getBoolean(getString(R.string.pref_iap_donation3), false)
                || preferences.getBoolean(getString(R.string.pref_iap_donation4), false)
                || preferences.getBoolean(getString(R.string.pref_iap_donation5), false)

                || preferences.getBoolean(getString(R.string.pref_iap_monthlypremium), false)
                || preferences.getBoolean(getString(R.string.pref_iap_lifetimepremium), false)
                || preferences.getBoolean(getString(R.string.pref_promo_promopremium), false)) {
            return true;
        } else
            return false;
    }

    /**
     * Waits in the background until one loader stops downloading, then pushes that loader's result
     * into its row on the main thread.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        /**
         * The loader whose state and ShowBlock list are read when the task finishes.
         */
        private DataLoader processedDL;

        public DownloadTask(DataLoader dl) {
            processedDL = dl;
        }

        @Override
        protected String doInBackground(String... params) {
            // Polls every 200 ms. An interrupted sleep is only printed and the loop keeps polling,
            // so the task ends only when the loader stops downloading.
            while(processedDL.isDownloading()) {
                try {
                    Thread.sleep(200);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                publishProgress();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Cleared for every loader type and outcome, so the next selection near a row's end
            // can append again.
            temporaryLoadingBlock = false;

            //show the loaded data by adding the cards

            if(processedDL.getThisDataLoaderType() == DataLoader.DataLoaderType.GAMESFEED) {

                // The cache is cleaned only after a successful game feed load.
                if(!processedDL.getErrorLoading()) {
                    cleanCache();

                    // Page 0 replaces the row; for example, after a full refresh page 0 clears and
                    // fills the row, the counter becomes 1, and the next append requests page 1
                    // and adds to it.
                    if(gamesFeedDataPage == 0) {
                        clearAdapters(processedDL);
                        addToAdapters(processedDL);

                        // The first card sets the background; an empty result leaves it unchanged.
                        if(gamesFeedAOA.size() > 0)
                            mGamesFeedBackgroundManager.updateBackground((ShowBlock) gamesFeedAOA.get(0));
                    }
                    else addToAdapters(processedDL);

                    ++gamesFeedDataPage;
                } else if(processedDL.getRequiresUpdate()) {
                    showRequiresUpdateError();
                } else {
                    showNoInternetError();
                }

                // Only the game feed task removes the spinner, whatever its outcome. Any exception
                // from the removal is ignored, and the field is cleared only when removal
                // succeeds.
                if(mSpinnerFragment != null) {
                    try {
                        getFragmentManager().beginTransaction().remove(mSpinnerFragment).commit();
                        mSpinnerFragment = null;
                    } catch (Exception e) {
                    }
                }
            }
            else if(processedDL.getThisDataLoaderType() == DataLoader.DataLoaderType.WATCHLIST) {
                // The watchlist follows the game feed's page logic but neither cleans the cache
                // nor touches the spinner or background.
                if(!processedDL.getErrorLoading()) {

                    if(watchlistDataPage == 0) {
                        clearAdapters(processedDL);
                        addToAdapters(processedDL);
                    }
                    else addToAdapters(processedDL);

                    ++watchlistDataPage;
                } else if(processedDL.getRequiresUpdate()) {
                    showRequiresUpdateError();
                } else {
                    showNoInternetError();
                }
            }
            else if(processedDL.getThisDataLoaderType() == DataLoader.DataLoaderType.ANNOUNCED) {
                // Announced results always replace the row because that row has no page counter.
                if(!processedDL.getErrorLoading()) {
                    clearAdapters(processedDL);
                    addToAdapters(processedDL);
                } else if(processedDL.getRequiresUpdate()) {
                    showRequiresUpdateError();
                } else {
                    showNoInternetError();
                }
            }
            else if(processedDL.getThisDataLoaderType() == DataLoader.DataLoaderType.LAST3DAYS) {
                // The last-3-days row uses the same page logic as the watchlist; it is only loaded
                // when the row was built for premium.
                if(!processedDL.getErrorLoading()) {

                    if(last3daysDataPage == 0) {
                        clearAdapters(processedDL);
                        addToAdapters(processedDL);
                    }
                    else addToAdapters(processedDL);

                    ++last3daysDataPage;
                } else if(processedDL.getRequiresUpdate()) {
                    showRequiresUpdateError();
                } else {
                    showNoInternetError();
                }
            }
        }
    }
}
