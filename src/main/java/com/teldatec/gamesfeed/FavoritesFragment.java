/*
 * Shows the watchlist: releases for the games whose ids are stored in a preference string joined
 * by ":", where "0" means no favorites. initiateList parses that string and starts a download
 * through DataLoader. DownloadTask polls the loader every 200 ms while animating the wait dialog,
 * then calls refresh for page 0 or append for later pages. Both of those run ConstructTask, which
 * copies the loader's show blocks into the adapter on the UI thread. Scrolling near the end loads
 * the next page. onResume reloads the list when the favorites preference has changed, and dataPage
 * is shared by startRefreshing, startAppending and DownloadTask.
 */
package com.teldatec.gamesfeed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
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
import com.teldatec.gamesfeed.uielements.ReleasesAdapter;
import com.teldatec.gamesfeed.util.ShowBlock;

import java.util.ArrayList;

public class FavoritesFragment extends GamesFeedFragment implements
		AbsListView.OnScrollListener {
	DatabaseHandler db;

	/**
	 * Holds the downloaded show blocks plus the downloading, error and final-page state that the
	 * tasks read.
	 */
	DataLoader dl;

	private SharedPreferences preferences;

	private View view;
	private View waitAppendView;

	private RelativeLayout rlFavoritesNoReleases;

	private ListView lvFavorites;
	private ReleasesAdapter releasesAdapter;

	private Dialog dialog;
	private Dialog waitDialog;

	/**
	 * Toggled between 0 and 1 on each poll to alternate the upright and tilted wait icons.
	 */
	private int refreshIconState;
	/**
	 * The page to request next. startRefreshing resets it to 0, and each successful download adds
	 * 1, so a value of 0 at completion means the list is replaced rather than extended.
	 */
	private int dataPage;

	private ArrayList<Integer> favoritedGamesList;

	/**
	 * The raw favorites string from the last load. It stays null while no favorites exist, so
	 * every later resume retries the load.
	 */
	private String lastLoadedFavoritedGamesList;

	/**
	 * Set so the first onResume skips the reload, because onCreateView has already loaded the
	 * list.
	 */
	private boolean initialStartup = true;

	// SCROLL DETECTION
	private int currentFirstVisibleItem;
	/**
	 * Written by onScroll and read by isScrollCompleted when the scroll state changes.
	 */
	private int currentVisibleItemCount;
	private int currentTotalItemCount;
	private int currentScrollState;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.favoritesfragment, container, false);

		analyticsRegisterScreen(getString(R.string.title_fragment_watchlist));

		db = new DatabaseHandler(getActivity());
		dl = new DataLoader(getActivity(), db);

		preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		lvFavorites = (ListView) view.findViewById(R.id.lvFavorites);
		releasesAdapter = new ReleasesAdapter(getActivity());
		lvFavorites.setAdapter(releasesAdapter);
		lvFavorites.setOnScrollListener(this);
		lvFavorites.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				ShowBlock showBlock = releasesAdapter
						.getShowBlockAtPosition(position);
				// When main_container is present, the details fragment replaces it in place;
				// otherwise the gamedetails activity opens. Both paths pass the show block, its
				// release id and the watchlist flag.
				if (getActivity().findViewById(R.id.main_container) != null) {
					gamedetailsFragment detailsFragment = new gamedetailsFragment();
					Bundle args = new Bundle();
					args.putSerializable("showBlock", showBlock);
					args.putInt("releaseId", showBlock.getReleaseId());
					args.putBoolean("openedFromWatchlist", true);
					detailsFragment.setArguments(args);
					getFragmentManager().beginTransaction()
							.replace(R.id.main_container, detailsFragment)
							.commit();
				} else {
					Intent intent = new Intent(getActivity(),
							gamedetails.class);
					intent.putExtra("releaseId", showBlock.getReleaseId());
					intent.putExtra("showBlock", showBlock);
					intent.putExtra("openedFromWatchlist", true);
					startActivity(intent);
				}
			}

		});
		rlFavoritesNoReleases = (RelativeLayout) view
				.findViewById(R.id.rlFavoritesNoReleases);

		waitAppendView = inflater
				.inflate(R.layout.appendingwait, null, false);

		// The list starts empty because initiateList appends the parsed ids to it.
		favoritedGamesList = new ArrayList<Integer>();
		initiateList();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!initialStartup) {
			// A change in the stored string triggers a full reload. For example, if the last load
			// was "12:40" and the preference now reads "12", the list reloads.
			if (lastLoadedFavoritedGamesList == null
					|| !lastLoadedFavoritedGamesList.contentEquals(preferences
					.getString(getString(R.string.preferences_key_favorites), "0"))) {
				// The list is cleared first because initiateList appends ids and would otherwise
				// duplicate them.
				favoritedGamesList.clear();
				initiateList();
			}
			// With no favorites left, the details pane of a two-pane layout shows the watchlist welcome
			// screen.
			if (favoritedGamesList.isEmpty()) {
				if (getActivity().findViewById(R.id.main_container) != null) {
					WelcomeFragment welcomeFragment = new WelcomeFragment();
					Bundle args = new Bundle();
					args.putInt(WelcomeFragment.WELCOME_REFERENCE, WelcomeFragment.WELCOME_FAVORITES);
					welcomeFragment.setArguments(args);

					getFragmentManager().beginTransaction()
							.replace(R.id.main_container, welcomeFragment)
							.commit();
				}
			}
		} else {
			initialStartup = false;
		}
	}

	public void refresh(boolean hasDialog, boolean startDownload,
			boolean fromStorage) {
		// A value of true for clear means the adapter is emptied before filling; append passes
		// false, so the current items are kept.
		new ConstructTask(getActivity(), hasDialog, true, startDownload,
				fromStorage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void append(boolean hasDialog, boolean startDownload) {
		new ConstructTask(getActivity(), hasDialog, false, startDownload, false)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Hides the list and shows the message panel with the two given lines; undoNoReleases reverses
	 * this.
	 */
	private void setNoReleases(String line1, String line2) {
		lvFavorites.setVisibility(View.GONE);
		rlFavoritesNoReleases.setVisibility(View.VISIBLE);

		TextView tvLine1 = (TextView) view.findViewById(R.id.tvNoReleasesLine1);
		tvLine1.setText(line1);

		TextView tvLine2 = (TextView) view.findViewById(R.id.tvNoReleasesLine2);
		tvLine2.setText(line2);
	}

	private void undoNoReleases() {
		lvFavorites.setVisibility(View.VISIBLE);
		rlFavoritesNoReleases.setVisibility(View.GONE);
	}

	// REFRESH USER INTERFACE
	private class ConstructTask extends AsyncTask<String, Void, String> {
		private Context context;
		private boolean hasDialog;
		private boolean clear;
		private boolean startDownload;
		private boolean fromStorage;

		/**
		 * hasDialog shows a blocking wait dialog for the task's duration. clear replaces the
		 * adapter contents. startDownload starts a fresh download afterwards. fromStorage reloads
		 * the loader's list from the database first.
		 */
		public ConstructTask(Context context, boolean hasDialog,
				boolean clear, boolean startDownload, boolean fromStorage) {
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

				TextView text = (TextView) waitDialog
						.findViewById(R.id.textRefresh);
				text.setText(getString(R.string.pleasewait));
				ImageView image = (ImageView) waitDialog
						.findViewById(R.id.imageRefresh);
				image.setImageResource(R.drawable.ic_wait);

				waitDialog.show();
			}
			if (fromStorage) {
				// This runs on the UI thread before onPostExecute reads the loader's list, so the
				// stored blocks are the ones displayed.
				dl.setShowBlockList(db.getShowBlockList());
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// No loading happens here; all the list work is done in onPreExecute and onPostExecute
			// on the UI thread.
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The empty-list panel is reset before the new data is checked, so the no-games
			// message appears only when the loader's list is empty.
			if (clear) {
				releasesAdapter.clear();
				undoNoReleases();
				if (dl.getShowBlockList().isEmpty()) {
					setNoReleases(getString(R.string.main_nogames1),
							getString(R.string.main_nogames2));
				}
			}
			// Every block currently held by the loader is added, in the loader's order.
			for (ShowBlock s : dl.getShowBlockList()) {
				releasesAdapter.add(s);
			}
			if (lvFavorites.getFooterViewsCount() > 0) {
				lvFavorites.removeFooterView(waitAppendView);
			}
			// waitDialog is a shared field, so it is dismissed only when this task was asked to
			// show a dialog.
			if (hasDialog && waitDialog != null) {
				waitDialog.dismiss();
			}
			// startRefreshing resets dataPage to 0, so this restarts paging from the first page.
			if (startDownload)
				startRefreshing();
		}
	}

	// SERVER COMMUNICATION
	private String getFilterString() {
		// The same filter value is sent with every download request.
		return "0";
	}

	private void initiateList() {

		// The stored value is split on ":", so "12:40:7" gives the ids 12, 40 and 7. Every part
		// must be an integer, or parseInt throws NumberFormatException.
		if (!preferences
				.getString(getString(R.string.preferences_key_favorites), "0")
				.contentEquals("0")) {

			String[] gameListString = preferences
					.getString(getString(R.string.preferences_key_favorites),
							"0").split(":");

			for (String s : gameListString) {
				favoritedGamesList.add(Integer.parseInt(s));
			}

			// The dialog cannot be cancelled and is dismissed by DownloadTask.onPostExecute. When
			// offline, the no-connection message is shown instead, but the string is still
			// recorded below, so a later resume reloads only if the favorites change.
			if (isOnline()) {
				dialog = new Dialog(getActivity());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_refresh);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);

				TextView text = (TextView) dialog
						.findViewById(R.id.textRefresh);
				text.setText(getString(R.string.refreshmessage));
				ImageView image = (ImageView) dialog
						.findViewById(R.id.imageRefresh);
				image.setImageResource(R.drawable.ic_wait);

				dialog.show();
				startRefreshing();
			} else {
				setNoReleases(getString(R.string.noconnection1),
						getString(R.string.noconnection2));
			}

			lastLoadedFavoritedGamesList = preferences.getString(
					getString(R.string.preferences_key_favorites), "0");
		} else {
			setNoReleases(getString(R.string.favorites_nogames1),
					getString(R.string.favorites_nogames2));
		}

	}

	private String getFavoritedGamesString() {
		return preferences.getString(
				getString(R.string.preferences_key_favorites), "0");
	}

	private class DownloadTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			// Polls every 200 ms until the loader stops downloading and publishes progress on each
			// pass; an interrupted sleep is printed and the loop continues.
			while (dl.isDownloading()) {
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
		protected void onProgressUpdate(Void... values) {
			// For example, state 0 becomes 1 and shows the tilted icon, and the next poll returns
			// it to 0 and the upright icon.
			if (refreshIconState == 0) {
				refreshIconState = 1;
			} else if (refreshIconState == 1) {
				refreshIconState = 0;
			}
			// isAdded guards getString, which needs the fragment to be attached to its activity.
			if (dialog != null && isAdded()) {
				TextView tv = (TextView) dialog.findViewById(R.id.textRefresh);
				tv.setText("" + getString(R.string.refreshmessage));
				ImageView image = (ImageView) dialog
						.findViewById(R.id.imageRefresh);
				if (refreshIconState == 0)
					image.setImageResource(R.drawable.ic_wait);
				else if (refreshIconState == 1)
					image.setImageResource(R.drawable.ic_wait_tilted);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// The result of a screen left while it downloaded is dropped.
			if (!isAdded()) return;
			if (!dl.getErrorLoading()) {
				// Suppose startRefreshing sets dataPage to 0 and the download succeeds: refresh
				// replaces the list and dataPage becomes 1. The next scroll-triggered download
				// then requests page 1, completes through append, and dataPage becomes 2.
				if (dataPage == 0) {
					refresh(false, false, false);
				} else {
					append(false, false);
				}
				dataPage += 1;
			} else {
				// On error, the message shown depends on whether the loader reports that an app
				// update is required.
				if (dl.getRequiresUpdate()) {
					setNoReleases(getString(R.string.requiresupdate1),
							getString(R.string.requiresupdate2));
				} else {
					setNoReleases(getString(R.string.connectiontimeout1),
							getString(R.string.connectiontimeout2));
				}
			}
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}

	private void startRefreshing() {
		// Starts over from page 0 and clears the final-page flag so appending can resume. The id
		// token is whatever the host activity holds, and the host must be a GamesFeedActivity for
		// the cast to succeed.
		if (isOnline()) {
			if (!dl.isDownloading()) {
				dataPage = 0;
				dl.setFinalPage(false);
				dl.downloadContent(dataPage, getFilterString(),
						getFavoritedGamesString(), null,
						preferences.getString("pref_region", "1"),
						((GamesFeedActivity) getActivity()).getIdToken());
				refreshIconState = 0;
				DownloadTask downloadTask = new DownloadTask();
				downloadTask
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						getString(R.string.alreadyrefreshing), Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			Toast.makeText(getActivity().getApplicationContext(),
					getString(R.string.noconnection), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Unlike startRefreshing, this keeps dataPage and the final-page flag and requests the page
	 * dataPage currently points to.
	 */
	private void startAppending() {
		if (isOnline()) {
			if (!dl.isDownloading()) {
				dl.downloadContent(dataPage, getFilterString(),
						getFavoritedGamesString(), null,
						preferences.getString("pref_region", "1"),
						((GamesFeedActivity) getActivity()).getIdToken());
				refreshIconState = 0;
				DownloadTask downloadTask = new DownloadTask();
				downloadTask
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						getString(R.string.alreadyrefreshing), Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(getActivity().getApplicationContext(),
					getString(R.string.noconnection), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		currentFirstVisibleItem = firstVisibleItem;
		currentVisibleItemCount = visibleItemCount;
		currentTotalItemCount = totalItemCount;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		currentScrollState = scrollState;
		isScrollCompleted();
	}

	private void isScrollCompleted() {
		// Fires when the last visible item is within two of the total. For example, a first
		// visible item of 8, 5 visible and 15 in total gives 13 ≥ 13. Appending also requires the
		// list to be idle, no download running and the last page not yet reached.
		if (((currentFirstVisibleItem + currentVisibleItemCount) >= (currentTotalItemCount - 2))) {
			/*** Scrolling has stopped near the end of the list ***/
			if (this.currentScrollState == SCROLL_STATE_IDLE) {
				/*** Load the next page unless a download is running or the last page was reached ***/
				if (!dl.isDownloading() && !dl.isFinalPage()) {
					startAppending();
				}
			}
		}
	}

}
