/*
 * Runs a search screen: the text in the search box is sent to DataLoader, a background poll waits
 * for the download to end, and DataLoader's show block list is then copied into the
 * ReleasesAdapter behind the list view. A new search (keyboard search or done key, or a query
 * passed in the arguments) resets paging and replaces the list. Scrolling near the end while idle
 * fetches the next page and adds it. The shared counter dataPage decides between the two:
 * startRefreshing sets it to 0, and each successful download increments it. Tapping a result opens
 * its details as a fragment or as a separate activity.
 */
package com.teldatec.gamesfeed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldatec.gamesfeed.datahandling.DataLoader;
import com.teldatec.gamesfeed.datahandling.DatabaseHandler;
import com.teldatec.gamesfeed.uielements.ReleasesAdapter;
import com.teldatec.gamesfeed.util.ShowBlock;

/**
 * Acts as its own listener for clear-icon clicks, search box text changes and list scrolling;
 * onCreateView registers all three.
 */
public class SearchFragment extends GamesFeedFragment implements View.OnClickListener, TextWatcher, AbsListView.OnScrollListener {

    private SharedPreferences preferences;

    private DataLoader dl;
    private DatabaseHandler db;
    private EditText etSearchBox;
    private ImageView ivSearchClear;
    /**
     * Refresh dialog made by showRefreshingDialog; DownloadTask animates its icon and closes it.
     */
    Dialog dialog;
    /**
     * Separate "please wait" dialog, made and dismissed by ConstructTask only when it runs with
     * hasDialog set.
     */
    Dialog waitDialog;
    /**
     * Either 0 or 1; each poll tick in DownloadTask flips it to alternate the refresh dialog's
     * image, and every download start resets it to 0.
     */
    private int refreshIconState;
    private ListView lvSearch;
    private ReleasesAdapter releasesAdapter;
    /**
     * Page requested by the next append; while 0, the next successful download replaces the list
     * instead of adding to it.
     */
    private int dataPage = 0;
    private View waitAppendView;
    /**
     * These three hold the latest onScroll values so isScrollCompleted can test for the list end
     * when scrolling stops.
     */
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    private int currentTotalItemCount;
    /**
     * Last state given to onScrollStateChanged; isScrollCompleted appends only when it is idle.
     */
    private int currentScrollState;
    private RelativeLayout rlSearchNoReleases;
    private View view;
    private String searchQuery;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.searchfragment, container, false);
        analyticsRegisterScreen(getString(R.string.title_fragment_search));

        // An optional "searchQuery" argument prefills the box and starts a search at once.
        Bundle bundle = this.getArguments();

        if (bundle!= null) {
            searchQuery = bundle.getString("searchQuery");
        }

        db = new DatabaseHandler(getActivity());
        dl = new DataLoader(getActivity(),db);
        preferences= PreferenceManager.getDefaultSharedPreferences(getActivity());

        ivSearchClear = (ImageView) view.findViewById(R.id.ivSearchClear);

        etSearchBox = (EditText) view.findViewById(R.id.etSearchBox);

        etSearchBox.addTextChangedListener(this);

        ivSearchClear.setOnClickListener(this);

        lvSearch = (ListView) view.findViewById(R.id.lvSearch);
        releasesAdapter = new ReleasesAdapter(getActivity());
        lvSearch.setAdapter(releasesAdapter);

        lvSearch.setOnScrollListener(this);

        lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes straight into the adapter's show blocks; the list
                // has no header views that would shift it.
                ShowBlock sB = releasesAdapter.getShowBlockAtPosition(position);
                // A main_container in the host layout means details replace this fragment in
                // place; otherwise the gamedetails activity opens. Both paths pass the same
                // releaseId and showBlock extras.
                if (getActivity().findViewById(R.id.main_container) != null) {
                    gamedetailsFragment detailsFragment = new gamedetailsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("showBlock", sB);
                    bundle.putInt("releaseId", sB.getReleaseId());
                    detailsFragment.setArguments(bundle);
                    getFragmentManager().beginTransaction().replace(R.id.main_container, detailsFragment).commit();
                } else {
                    Intent i = new Intent(getActivity(),gamedetails.class);
                    i.putExtra("releaseId",sB.getReleaseId());
                    i.putExtra("showBlock",sB);
                    startActivity(i);
                }
            }
        });


        rlSearchNoReleases = (RelativeLayout) view.findViewById(R.id.rlSearchNoReleases);

        // Load currently used layout for "loading" entry at the bottom of the view.
        waitAppendView = inflater.inflate(R.layout.appendingwait,null,false);

        // The cursor is moved after the prefilled text; offline, a passed query is ignored and the
        // no-connection panel shows instead.
        if(isOnline() && searchQuery != null) {
            etSearchBox.setText(searchQuery);
            etSearchBox.setSelection(etSearchBox.getText().length());
            showRefreshingDialog();
            startRefreshing();
        }
        else if (!isOnline()) {
            setNoReleases(getString(R.string.noconnection1),getString(R.string.noconnection2));
        }

        if (searchQuery != null) {
            hideKeyboard();
        }

        // Searching starts only from these keys or a passed query, never from typing; the search
        // and done keys behave the same.
        etSearchBox.setOnEditorActionListener(new EditText.OnEditorActionListener() {  // Set a listener for search/done buttons clicked on the keyboard.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {  // If search button clicked, start the search.
                    showRefreshingDialog();
                    startRefreshing();
                    hideKeyboard();
                    handled = true;
                } else if (actionId == EditorInfo.IME_ACTION_DONE) {    // If done button clicked, same as search button.
                    showRefreshingDialog();
                    startRefreshing();
                    hideKeyboard();
                    handled = true;
                }
                return handled;
            }
        });

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivSearchClear:        // If search clear icon clicked, clear the text box content and the release list.
                // Emptying the box also fires onTextChanged, which clears the adapter as well.
                etSearchBox.setText("");
                releasesAdapter.clear();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shortening or editing the text leaves the current results in place; only an empty box
        // clears them.
        if (s.length() <= 0) {  // If search box empty clear the release list.
            releasesAdapter.clear();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private void hideKeyboard()
    {
        // The keyboard is hidden through the focused view's window token, so nothing happens when
        // no view has focus.
        View v = getActivity().getCurrentFocus();
        if (v != null ) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(v.getWindowToken(),   InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * clear=true makes ConstructTask replace the list; fromStorage first loads stored show blocks
     * from the database into DataLoader.
     */
    public void refresh(boolean hasDialog, boolean startDownload, boolean fromStorage) {
        ConstructTask task = new ConstructTask(getActivity(),hasDialog,true,startDownload,fromStorage);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * clear=false makes ConstructTask add DataLoader's list to what is shown.
     */
    public void append(boolean hasDialog, boolean startDownload) {
        ConstructTask task = new ConstructTask(getActivity(),hasDialog,false,startDownload,false);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }




    private void startRefreshing() {
        if (isOnline()) {

            // A running download blocks a new one, so two requests never share the DataLoader
            // state.
            if (!dl.isDownloading()) {
                analyticsRegisterEvent("Search","Initiated search","Click");
                // Paging and the final-page flag are reset so that scrolling can append again for
                // the new query.
                dataPage=0;
                dl.setFinalPage(false);
                // Page 0 with the box text, a fixed filter of "0" and the region preference
                // (default "1"); the host must be a GamesFeedActivity for the cast to work.
                dl.downloadContent(0, getFilterString(), null,getSearchQuery(), preferences.getString("pref_region", "1"),((GamesFeedActivity) getActivity()).getIdToken());

                refreshIconState = 0;
                // The download runs inside DataLoader; this task only waits for it to finish and
                // then acts on the result.
                DownloadTask task = new DownloadTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.alreadyrefreshing), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.noconnection), Toast.LENGTH_SHORT).show();
            // Offline no download runs to close the wait dialog that a search key has opened.
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    private void startAppending() {
        if (isOnline()) {
            if (!dl.isDownloading()) {
                // Requests the current dataPage; after a first successful search dataPage is 1, so
                // the first append asks for page 1.
                dl.downloadContent(dataPage, getFilterString(), null,getSearchQuery(), preferences.getString("pref_region", "1"),((GamesFeedActivity) getActivity()).getIdToken());
                refreshIconState = 0;
                DownloadTask task = new DownloadTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.alreadyrefreshing), Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.noconnection), Toast.LENGTH_LONG).show();
        }
    }


    private String getFilterString() {
        return "0";
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        currentFirstVisibleItem = firstVisibleItem;
        currentVisibleItemCount = visibleItemCount;
        currentTotalItemCount = totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.currentScrollState = scrollState;
        this.isScrollCompleted();
    }

    private void isScrollCompleted() {
        // Fires two items before the end: first=10, visible=8, total=20 gives 18 >= 18, so an
        // append starts once scrolling is idle.
        if (((this.currentFirstVisibleItem + this.currentVisibleItemCount) >= this.currentTotalItemCount-2) && this.currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // No request is made while one is running or after DataLoader has marked the last
            // page.
            if (!dl.isDownloading() && !dl.isFinalPage()) {
                startAppending();
            }
        }
    }

    private void setNoReleases(String line1, String line2) {
        // Swaps the list for the message panel; undoNoReleases swaps them back.
        lvSearch.setVisibility(View.GONE);
        rlSearchNoReleases.setVisibility(View.VISIBLE);
        TextView tvLine1 = (TextView) view.findViewById(R.id.tvNoReleasesLine1);
        tvLine1.setText(line1);
        TextView tvLine2 = (TextView) view.findViewById(R.id.tvNoReleasesLine2);
        tvLine2.setText(line2);
    }

    private void undoNoReleases() {
        lvSearch.setVisibility(View.VISIBLE);
        rlSearchNoReleases.setVisibility(View.GONE);
    }

    private String getSearchQuery() {
        return etSearchBox.getText().toString();
    }

    /**
     * Stored in dialog so DownloadTask can swap its icon and dismiss it. It cannot be cancelled by
     * the user, so only DownloadTask.onPostExecute, or startRefreshing when offline, closes it.
     */
    private void showRefreshingDialog() {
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
    }


    /**
     * Its background step does no work; it exists so the adapter is filled from DataLoader's list
     * on the UI thread in onPostExecute, after onPreExecute has optionally shown a wait dialog and
     * loaded stored show blocks.
     */
    private class ConstructTask extends AsyncTask<String, Void, String> {
        private Context context;
        private boolean hasDialog;
        private boolean clear;
        private boolean startDownload;
        private boolean fromStorage;

        public ConstructTask(Context context, boolean hasDialog, boolean clear, boolean startDownload, boolean fromStorage) {
            this.context = context;
            this.hasDialog = hasDialog;
            this.clear = clear;
            this.startDownload = startDownload;
            this.fromStorage = fromStorage;
        }

        @Override
        protected void onPreExecute() {
            if (hasDialog) {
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
            // Replaces DataLoader's list with the database copy before onPostExecute reads it.
            if (fromStorage) {
                dl.setShowBlockList(db.getShowBlockList());
            }

        }

        @Override
        protected String doInBackground (String... params){
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);


            return null;
        }

        @Override
        protected void onPostExecute (String result) {
            // When replacing, the list view is shown again first, and an empty result switches to
            // the "no games" panel and logs a failed search.
            if (clear) {
                releasesAdapter.clear();
                undoNoReleases();
                if (dl.getShowBlockList().isEmpty()) {
                    analyticsRegisterEvent("Search","Search fail","Click");
                    setNoReleases(getString(R.string.main_nogames1),"");
                }
            }

            for (ShowBlock s : dl.getShowBlockList()) {
                releasesAdapter.add(s);
            }

            // Any footer present is taken to be the loading row, which is removed once rows are
            // added.
            if (lvSearch.getFooterViewsCount()>0) {
                lvSearch.removeFooterView(waitAppendView);
            }

            if (hasDialog && waitDialog!= null) {
                waitDialog.dismiss();
            }

            // Used to show stored data first and then start a fresh search download.
            if (startDownload) {
                startRefreshing();
            }

        }
    }

    /**
     * Waits in the background for DataLoader's download to finish, animates the refresh dialog
     * while it waits, then starts ConstructTask or shows an error panel.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground (String... params){
            // Polls about every 200 ms; each tick publishes progress, so the dialog icon
            // alternates at that rate.
            while (dl.isDownloading()) {
                try {
                    Thread.sleep(200);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
                publishProgress();

            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (refreshIconState == 0) {
                refreshIconState = 1;
            }
            else if (refreshIconState == 1) {
                refreshIconState = 0;
            }

            if (dialog!= null && isAdded()) {
                TextView tv = (TextView) dialog.findViewById(R.id.textRefresh);
                tv.setText(""+getString(R.string.refreshmessage));
                ImageView image = (ImageView) dialog.findViewById(R.id.imageRefresh);
                if (refreshIconState == 0) {
                    image.setImageResource(R.drawable.ic_wait);
                }
                else if (refreshIconState == 1) {
                    image.setImageResource(R.drawable.ic_wait_tilted);
                }
            }

        }

        @Override
        protected void onPostExecute (String result) {
            // The result of a screen left while it downloaded is dropped.
            if (!isAdded()) return;

            // On success page 0 replaces the list and later pages add to it; e.g. a search sets
            // dataPage 0 to 1 via refresh, and the next append sets 1 to 2.
            if (!dl.getErrorLoading()) {
                if (dataPage == 0) {
                    refresh(false, false, false);
                }
                else {
                    append(false, false);
                }
                dataPage++;
            }
            else {
                // On error dataPage stays the same, so the next scroll asks for that page again;
                // an update-required response gets its own message, and any other error shows the
                // timeout message.
                if (dl.getRequiresUpdate()) {
                    setNoReleases(getString(R.string.requiresupdate1), getString(R.string.requiresupdate2));
                }
                else {
                    setNoReleases(getString(R.string.connectiontimeout1),getString(R.string.connectiontimeout2));
                }
            }
            // Closes the refresh dialog after both success and error.
            if (dialog!= null) {
                dialog.dismiss();
            }
        }


    }



}
