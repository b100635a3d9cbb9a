/*
 * Shows a paged, pull-to-refresh list of game releases and keeps it in step with a background
 * download. startRefreshing or startAppending asks the DataLoader for one page, then starts a
 * DownloadTask that polls the loader until it stops downloading. On success, DownloadTask starts a
 * ConstructTask, which copies the loader's ShowBlock list into the adapter, replacing the list for
 * page 0 and appending for later pages. dataPage is shared between these steps and says which page
 * to request next. Scrolling to the bottom loads the next page, closing the filter dialog can
 * reload the list, and submitting a search swaps in a SearchFragment.
 */
package com.teldatec.gamesfeed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldatec.gamesfeed.datahandling.DataLoader;
import com.teldatec.gamesfeed.datahandling.DatabaseHandler;
import com.teldatec.gamesfeed.tasks.CleanCacheTask;
import com.teldatec.gamesfeed.uielements.FilterDialog;
import com.teldatec.gamesfeed.uielements.ReleasesAdapter;
import com.teldatec.gamesfeed.util.ShowBlock;

/**
 * Implements the scroll listener to load further pages, the query listener for the action-bar
 * search, and the cancel listener for the filter dialog.
 */
public class MainFragment extends GamesFeedFragment implements AbsListView.OnScrollListener, android.support.v7.widget.SearchView.OnQueryTextListener,
        OnCancelListener{

    private DataLoader dl;
    private DatabaseHandler db;
    private SharedPreferences preferences;
    /**
     * Toggled between 0 and 1 on every download progress tick to swap the wait icon. It is reset
     * to 0 when the menu is created and whenever a download starts.
     */
    private Integer refreshIconState;
    /**
     * dialog is the blocking refresh dialog, created only in onCreateView when online. waitDialog
     * is created by ConstructTask when hasDialog is set. onPause dismisses both.
     */
    private Dialog dialog, waitDialog;
    private FilterDialog filterDialog;

    private View view;
    private ListView lvReleases;
    /**
     * Inflated once so that the same footer instance can be removed and added again by
     * ConstructTask.
     */
    private View waitAppendView;
    private RelativeLayout rlNoReleases;
    private ReleasesAdapter releasesAdapter;

    private SwipeRefreshLayout swiperefreshlayout;

    /**
     * Index of the next page to request. startRefreshing sets it to 0 and each successful download
     * adds 1. Example: a refresh loads page 0, the list is replaced and dataPage becomes 1;
     * scrolling to the end then requests page 1, which is appended, and dataPage becomes 2.
     */
    private int dataPage = 0;

    private SearchView searchView;
    private MenuItem searchItem;

    /**
     * Latest values from onScroll, kept so that isScrollCompleted can test them when the scroll
     * state changes.
     */
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    private int currentScrollState;
    private int currentTotalItemCount;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.mainfragment, container, false);
        analyticsRegisterScreen(this.getString(R.string.title_fragment_main));
        setHasOptionsMenu(true);

        db = new DatabaseHandler(getActivity());
        dl = new DataLoader(getActivity(), db);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The first-ever-platforms flag defaults to true when the preference has never been
        // written.
        dl.updatePlatforms(preferences.getBoolean(getString(R.string.preferences_key_firsteverplatforms), true));

        lvReleases = (ListView) view.findViewById(R.id.lvReleases);
        releasesAdapter = new ReleasesAdapter(getActivity());
        lvReleases.setAdapter(releasesAdapter);
        lvReleases.setOnScrollListener(this);
        lvReleases.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The details screen gets both the serialized block and its release id. If the
                // activity layout contains main_container, the details fragment replaces it in
                // place; otherwise a gamedetails activity is started with the same two extras.
                ShowBlock sB = releasesAdapter.getShowBlockAtPosition(position);
                gamedetailsFragment detailsFragment = new gamedetailsFragment();
                Bundle args = new Bundle();
                args.putSerializable("showBlock", sB);
                args.putInt("releaseId", sB.getReleaseId());
                detailsFragment.setArguments(args);
                if(getActivity().findViewById(R.id.main_container)!=null) {
                    getFragmentManager().beginTransaction().replace(R.id.main_container, detailsFragment).commit();
                } else {
                    Intent i =  new Intent(getActivity(), gamedetails.class);
                    i.putExtra("releaseId", sB.getReleaseId());
                    i.putExtra("showBlock", sB);
                    startActivity(i);
                }
            }
        });

        rlNoReleases = (RelativeLayout) view.findViewById(R.id.rlNoReleases);

        // Inflated without a parent because it is only ever attached as a list footer.
        waitAppendView = inflater.inflate(R.layout.appendingwait, null, false);

        swiperefreshlayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefreshlayout);
        swiperefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startRefreshing();
            }
        });
        swiperefreshlayout.setColorSchemeResources(R.color.appthemecolor);

        // The dialog cannot be cancelled by the user. It closes when the first DownloadTask
        // finishes or when the fragment pauses.
        if(isOnline()) {
            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_refresh);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            TextView text = (TextView) dialog.findViewById(R.id.textRefresh);
            text.setText(getString(R.string.refreshmessage));
            ImageView image = (ImageView) dialog.findViewById(R.id.imageRefresh);
            image.setImageResource(R.drawable.ic_wait);
            dialog.show();

            startRefreshing();
        } else {
            // When offline, no download is attempted and the message panel replaces the list.
            setNoReleases(getString(R.string.noconnection1), getString(R.string.noconnection2));
        }

        return view;
    }

    @Override
    public void onPause(){
        // Dismissed here so that no dialog window stays on screen after the fragment stops being
        // visible.
        if(dialog  != null)
            dialog.dismiss();
        if(waitDialog  != null)
            waitDialog.dismiss();
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);

        refreshIconState = 0;

        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(this);

        searchItem = menu.findItem(R.id.action_search);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_filter:
                // The tracker flag is cleared before the dialog opens. onCancel reloads only if
                // the flag is true again by then.
                SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean(getString(R.string.filterdialog_tracker), false);
                edit.commit();
                filterDialog = new FilterDialog(getActivity(), db);
                filterDialog.setOnCancelListener(this);
                filterDialog.show();
                handled = true;
                break;
            default:
                    handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * refresh builds with clear set, so the adapter is emptied first. append never clears and
     * never reads from storage.
     */
    public void refresh(boolean hasDialog, boolean startDownload, boolean fromStorage){
        new ConstructTask(getActivity(), hasDialog, true, startDownload, fromStorage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void append(boolean hasDialog, boolean startDownload){
        new ConstructTask(getActivity(), hasDialog, false, startDownload, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
        currentFirstVisibleItem = firstVisibleItem;
        currentVisibleItemCount = visibleItemCount;
        currentTotalItemCount = totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        currentScrollState = scrollState;
        isScrollCompleted();
    }

    /**
     * Loads more only when the last item is visible and scrolling has stopped. Example: first
     * visible 10, visible 8, total 18 gives 18 >= 18, so a page is appended unless a download is
     * already running or the final page has been reached.
     */
    private void isScrollCompleted() {
        if (currentFirstVisibleItem + currentVisibleItemCount >= currentTotalItemCount && this.currentScrollState == SCROLL_STATE_IDLE) {
            if(!dl.isDownloading() && !dl.isFinalPage()) {
                startAppending();
            }
        }
    }


    /**
     * Hides the swipe layout holding the list and fills the two message lines; undoNoReleases
     * reverses the swap.
     */
    private void setNoReleases(String line1, String line2){
        swiperefreshlayout.setVisibility(View.GONE);
        rlNoReleases.setVisibility(View.VISIBLE);

        TextView tvLine1 = (TextView) view.findViewById(R.id.tvNoReleasesLine1);
        tvLine1.setText(line1);

        TextView tvLine2 = (TextView) view.findViewById(R.id.tvNoReleasesLine2);
        tvLine2.setText(line2);
    }

    private void undoNoReleases(){
        swiperefreshlayout.setVisibility(View.VISIBLE);
        rlNoReleases.setVisibility(View.GONE);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The flag counts as true when it is absent.
        if(preferences.getBoolean(getString(R.string.filterdialog_tracker), true)){
            startRefreshing(); //reload with new filters
        }
    }

    //will be called when refreshs start
    private void startRefreshing() {
        // Offline: stops the swipe spinner and shows a toast. Otherwise, unless a download is
        // already running, it restarts from page 0, clears the final-page flag and requests page 0
        // with the current filter. The region defaults to "1" and the id token comes from the
        // host, which must be a GamesFeedActivity because of the cast. DownloadTask then waits for
        // the result.
        if(!isOnline()){
            swiperefreshlayout.setRefreshing(false);
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.noconnection), Toast.LENGTH_SHORT).show();
        } else {
            if (!dl.isDownloading()) {
                dataPage = 0;
                dl.setFinalPage(false);
                swiperefreshlayout.setRefreshing(true);
                dl.downloadContent(0, getFilterString(), null, null, preferences.getString("pref_region", "1"), ((GamesFeedActivity) getActivity()).getIdToken());
                refreshIconState = 0;
                DownloadTask downloadTask = new DownloadTask();
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.alreadyrefreshing), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Like startRefreshing, but requests dataPage and leaves the final-page flag and the spinner
     * untouched.
     */
    private void startAppending() {
        if(!isOnline()){
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.noconnection), Toast.LENGTH_LONG).show();
        } else {
            if(!dl.isDownloading()) {
                dl.downloadContent(dataPage, getFilterString(), null, null, preferences.getString("pref_region", "1"), ((GamesFeedActivity) getActivity()).getIdToken());
                refreshIconState = 0;
                DownloadTask downloadTask = new DownloadTask();
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.alreadyrefreshing), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs after every successful download, before the list is rebuilt.
     */
    private void cleanCache(){
        new CleanCacheTask(getActivity(), db, false).execute();
    }
    private void undoLoadingAnimations(){
        swiperefreshlayout.setRefreshing(false);
    }

    /**
     * Returns "0" when the platform filter is off, or when it is on but no platform string has
     * been stored; otherwise returns the stored string.
     */
    private String getFilterString(){
        String filterString;
        if(!preferences.getBoolean(getString(R.string.preferences_key_filter_platformactivated), false)){
            filterString = "0";
        } else {
            filterString = preferences.getString(getString(R.string.preferences_key_filter_platforms), "0");
        }
        return filterString;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Collapses the search field and shows the results in main_left. Returning false lets the
        // SearchView also run its default submit action.
        searchItem.collapseActionView();
        SearchFragment sF = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("searchQuery", query);
        sF.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.main_left, sF).commit();
        getActivity().setTitle(getString(R.string.title_fragment_search));
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Typing does nothing until the query is submitted.
        return false;
    }

    /**
     * All real work runs on the UI thread in onPreExecute and onPostExecute. doInBackground does
     * no work, so the list is built only after one round trip through the thread pool.
     */
    private class ConstructTask extends AsyncTask<String, Void, String> {

        private Context context;
        /**
         * clear empties the adapter first; startDownload chains a network refresh afterwards;
         * fromStorage loads the block list from the database first.
         */
        private boolean hasDialog, clear, startDownload, fromStorage;

        //clear = true will clear the whole list before adding

        public ConstructTask(Context context, boolean hasDialog, boolean clear, boolean startDownload, boolean fromStorage){
            this.context = context;
            this.hasDialog = hasDialog;
            this.clear = clear;
            this.startDownload = startDownload;
            this.fromStorage = fromStorage;
        }

        @Override
        protected void onPreExecute() {
            if(hasDialog) {
                waitDialog = new Dialog(context);
                waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                waitDialog.setContentView(R.layout.dialog_refresh);
                waitDialog.setCancelable(false);
                waitDialog.setCanceledOnTouchOutside(false);

                TextView text = (TextView) waitDialog.findViewById(R.id.textRefresh);
                text.setText(getString(R.string.pleasewait));
                ImageView image = (ImageView) waitDialog.findViewById(R.id.imageRefresh);
                image.setImageResource(R.drawable.ic_wait);
                waitDialog.show();
            }
            if(fromStorage){
                // Replaces the loader's list with the database copy before onPostExecute reads it.
                dl.setShowBlockList(db.getShowBlockList());
            }
        }

        @Override
        protected String doInBackground(String... params) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // On clear, the empty-list message is hidden first and shown again only if the
            // loader's list is empty. In both modes every block in the loader's list is then added
            // to the adapter.
            if(clear) {
                releasesAdapter.clear();
                undoNoReleases(); //undo view in case it was in previous state
                if(dl.getShowBlockList().isEmpty()){
                    setNoReleases(getString(R.string.main_nogames1), getString(R.string.main_nogames2));
                }
            }
            for(ShowBlock s : dl.getShowBlockList()){
                releasesAdapter.add(s);
            }
            // The footer is removed before it may be added again, so at most one copy is attached.
            // It is shown only while more pages remain and only on KitKat or later.
            if(lvReleases.getFooterViewsCount() > 0){
                lvReleases.removeFooterView(waitAppendView);
            }
            if(!dl.isFinalPage() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                lvReleases.addFooterView(waitAppendView);
            }

            if(hasDialog) {
                if (waitDialog != null) {
                    waitDialog.dismiss();
                }
            }

            // Lets a list shown from stored data be followed by a fresh download.
            if(startDownload){
                startRefreshing();
            }

            // Stops the pull-to-refresh spinner on both paths.
            undoLoadingAnimations();
        }
    }

    /**
     * Waits on a pool thread until the DataLoader stops downloading, then acts on the outcome on
     * the UI thread.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Checks every 200 ms and publishes a tick each time, so about one second of
            // downloading flips the icon five times.
            while(dl.isDownloading()){
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {
            // The result of a screen left while it downloaded is dropped.
            if (!isAdded()) return;
            // On success, the cache is cleaned and a ConstructTask runs without a dialog or a
            // chained download. It replaces the list for page 0 and appends otherwise. dataPage
            // advances only here, so after a failed append the next scroll asks for the same page
            // again.
            if(!dl.getErrorLoading()){
                cleanCache();

                if(dataPage == 0) {
                    refresh(false, false, false);
                } else {
                    append(false, false);
                }
                dataPage++;
            } else {

                // On failure, the spinner stops and the message panel shows either the
                // update-required text or the timeout text, depending on the loader.
                undoLoadingAnimations();
                if(dl.getRequiresUpdate()){
                    setNoReleases(getString(R.string.requiresupdate1), getString(R.string.requiresupdate2));
                } else {
                    setNoReleases(getString(R.string.connectiontimeout1), getString(R.string.connectiontimeout2));
                }

            }

            // The blocking dialog from onCreateView is dismissed here whatever the outcome;
            // exceptions are swallowed because the window may already be gone.
            if(dialog != null) {
                try {
                    dialog.dismiss();
                } catch (Exception e){

                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Alternates 0 and 1; any other value is left as it is.
            if(refreshIconState == 0){
                refreshIconState = 1;
            } else if(refreshIconState == 1){
                refreshIconState = 0;
            }
            // dialog is null when the fragment started offline. isAdded is checked because
            // getString needs an attached fragment.
            if(dialog != null && isAdded()) {
                try {
                    TextView tv = (TextView) dialog.findViewById(R.id.textRefresh);
                    tv.setText("" + getString(R.string.refreshmessage));
                    ImageView image = (ImageView) dialog.findViewById(R.id.imageRefresh);
                    if (refreshIconState == 0) {
                        image.setImageResource(R.drawable.ic_wait);
                    } else if (refreshIconState == 1) {
                        image.setImageResource(R.drawable.ic_wait_tilted);
                    }
                } catch (Exception e){

                }
            }
        }
    }
}
