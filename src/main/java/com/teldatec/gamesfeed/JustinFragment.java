/*
 * Shows a paged list of releases and fetches further pages from a DataLoader as the user scrolls
 * near the end. onCreateView builds the list and, only for premium users who are online, shows a
 * blocking dialog and starts the first download. DownloadTask polls the loader in the background
 * while animating the dialog icon, then calls refresh or append. Those run ConstructTask, which
 * copies the loader's list into the adapter on the UI thread. dataPage is the shared page cursor:
 * 0 means replace the list, higher values mean append, and it advances only after a successful
 * load.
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
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldatec.gamesfeed.datahandling.DataLoader;
import com.teldatec.gamesfeed.datahandling.DatabaseHandler;
import com.teldatec.gamesfeed.uielements.ReleasesAdapter;
import com.teldatec.gamesfeed.util.ShowBlock;

public class JustinFragment extends GamesFeedFragment implements OnScrollListener {

	/**
	 * Last values reported by onScroll, read by isScrollCompleted once the list stops moving.
	 */
	private int currentFirstVisibleItem;
	private int currentVisibleItemCount;
	private int currentTotalItemCount;
	private int currentScrollState;

	private ListView lvJustin;
	private ReleasesAdapter releasesAdapter;

	DatabaseHandler db;
	DataLoader dl;
	private Dialog dialog, waitDialog;
	/**
	 * refreshIconState flips between 0 and 1 to swap the dialog icon; dataPage is the index of the
	 * next page to request.
	 */
	private int refreshIconState, dataPage;
	private boolean initialStartup = true;
	private View view, waitAppendView;
	private SharedPreferences preferences;

	private RelativeLayout rlJustinNoReleases;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.justinfragment, container, false);

		analyticsRegisterScreen(getString(R.string.title_fragment_justin));

		db = new DatabaseHandler(getActivity());
		dl = new DataLoader(getActivity(), db);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		lvJustin = (ListView) view.findViewById(R.id.lvJustin);
		releasesAdapter = new ReleasesAdapter(getActivity());
		lvJustin.setAdapter(releasesAdapter);
		lvJustin.setOnScrollListener(this);
		lvJustin.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ShowBlock sB = releasesAdapter.getShowBlockAtPosition(position);

				// When the activity's layout has main_container, the details fragment replaces its
				// content in place; otherwise a separate gamedetails activity is started with the
				// same release id and block.
				if (getActivity().findViewById(R.id.main_container) != null) {
					gamedetailsFragment detailsFragment = new gamedetailsFragment();
					Bundle args = new Bundle();
					args.putSerializable("showBlock", sB);
					args.putInt("releaseId", sB.getReleaseId());
					args.putBoolean("openedFromJustin", true);

					detailsFragment.setArguments(args);
					getFragmentManager()
							.beginTransaction()
							.replace(R.id.main_container, detailsFragment)
							.commit();
				} else {
					Intent i = new Intent(getActivity(), gamedetails.class);
					i.putExtra("releaseId", sB.getReleaseId());
					i.putExtra("showBlock", sB);
					startActivity(i);
				}
			}
		});

		rlJustinNoReleases = (RelativeLayout) view
				.findViewById(R.id.rlJustinNoReleases);
		waitAppendView = inflater.inflate(R.layout.appendingwait,
				null, false);

		// Users who are not premium, or premium users who are offline, see only the notice panel
		// and no download starts.
		if (isPremiumUser()) {
			if (isOnline()) {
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
				// The dialog cannot be cancelled, so it stays up until DownloadTask.onPostExecute
				// dismisses it, on success or on error.
				startRefreshing();
			} else
				setNoReleases(getString(R.string.noconnection1), getString(R.string.noconnection2));
		} else {
			setNoReleases(getString(R.string.justin_premium_block1), getString(R.string.justin_premium_block2));
		}

		return view;
	}

	/**
	 * Passes clear=true, so the adapter is emptied before rows are added; fromStorage first swaps
	 * the loader's list for the one kept in the database.
	 */
	public void refresh(boolean hasDialog, boolean startDownload, boolean fromStorage) {
		new ConstructTask(getActivity(), hasDialog, true, startDownload, fromStorage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Passes clear=false, so existing rows stay and the loader's list is added after them.
	 */
	public void append(boolean hasDialog, boolean startDownload) {
		new ConstructTask(getActivity(), hasDialog, false, startDownload, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void setNoReleases(String line1, String line2) {
		lvJustin.setVisibility(View.GONE);
		rlJustinNoReleases.setVisibility(View.VISIBLE);

		TextView tvLine1 = (TextView)view.findViewById(R.id.tvNoReleasesLine1);
		tvLine1.setText(line1);

		TextView tvLine2 = (TextView)view.findViewById(R.id.tvNoReleasesLine2);
		tvLine2.setText(line2);
	}

	private void undoNoReleases() {
		lvJustin.setVisibility(View.VISIBLE);
		rlJustinNoReleases.setVisibility(View.GONE);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.currentFirstVisibleItem = firstVisibleItem;
		this.currentVisibleItemCount = visibleItemCount;
		this.currentTotalItemCount = totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.currentScrollState = scrollState;
		this.isScrollCompleted();
	}

	// Loads the next page once the list has come to rest near its end
	private void isScrollCompleted() {
		// Fires within two rows of the end, and only when scrolling is idle. Example: first
		// visible 10, 8 visible, 20 total gives 18 >= 18, so the next page loads once the list
		// settles.
		if (currentFirstVisibleItem + currentVisibleItemCount >= currentTotalItemCount -2 && this.currentScrollState == SCROLL_STATE_IDLE) {
			// Skipping while a download runs or after the final page prevents overlapping requests
			// and requests past the last page.
			if (!dl.isDownloading() && !dl.isFinalPage()) {
				startAppending();
			}
		}
	}

	private void startRefreshing() {
		if (isOnline()) {
			if (!dl.isDownloading()) {
				// Resetting the page to 0 and clearing the final-page flag makes DownloadTask
				// treat the result as a fresh list rather than an appended page.
				dataPage = 0;
				dl.setFinalPage(false);
				// The region preference falls back to "1" when it has never been set.
				dl.downloadJustinContent(dataPage, getFilterString(), preferences.getString("pref_region", "1"));
				refreshIconState = 0;
				DownloadTask downloadTask = new DownloadTask();
				downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				Toast.makeText(getActivity().getApplicationContext(), getString(R.string.alreadyrefreshing), Toast.LENGTH_SHORT).show();
			}
		} else
			Toast.makeText(getActivity().getApplicationContext(), getString(R.string.noconnection), Toast.LENGTH_SHORT).show();
	}

	private void startAppending() {
		if (isOnline()) {
			if (!dl.isDownloading()) {
				// Requests the current dataPage, which DownloadTask raised after the last
				// successful page.
				dl.downloadJustinContent(dataPage, getFilterString(), preferences.getString("pref_region", "1"));
				refreshIconState = 0;
				DownloadTask downloadTask = new DownloadTask();
				downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				Toast.makeText(getActivity().getApplicationContext(), getString(R.string.alreadyrefreshing), Toast.LENGTH_LONG).show();
			}
		} else
			Toast.makeText(getActivity().getApplicationContext(), getString(R.string.noconnection), Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns "0" when platform filtering is switched off or no platform string is saved;
	 * otherwise returns the stored platform string.
	 */
	private String getFilterString() {
		return !preferences.getBoolean(getString(R.string.preferences_key_filter_platformactivated), false) ? "0" : preferences.getString(
				getString(R.string.preferences_key_filter_platforms), "0");
	}

	// Waits for the data loader to finish, then shows the loaded page or an error
	private class DownloadTask extends AsyncTask<String, Void, String>  {

		@Override
		protected void onPreExecute() {}

		@Override
		protected String doInBackground(String... params) {
			// Polls every 200 ms and publishes progress on each pass, so the icon toggles at that
			// rate; an interrupted sleep is printed and polling continues.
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
			// Alternates the state so consecutive updates show the upright and tilted icons in
			// turn.
			if (refreshIconState == 0)
				refreshIconState = 1;
			else if (refreshIconState == 1)
				refreshIconState = 0;
			if (dialog != null && isAdded()) {
				TextView tv = (TextView) dialog.findViewById(R.id.textRefresh);
				tv.setText("" + getString(R.string.refreshmessage));
				ImageView image = (ImageView) dialog.findViewById(R.id.imageRefresh);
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
			// Page 0 replaces the list, later pages append. dataPage rises only on success, so a
			// failed page is requested again with the same index on the next scroll.
			if (!dl.getErrorLoading()) {
				if (dataPage == 0)
					refresh(false, false, false);
				else
					append(false, false);
				dataPage++;
			} else {
				// On error the list is hidden and the panel says whether the app must be updated
				// or the connection timed out.
				if (dl.getRequiresUpdate())
					setNoReleases(getString(R.string.requiresupdate1), getString(R.string.requiresupdate2));
				else
					setNoReleases(getString(R.string.connectiontimeout1), getString(R.string.connectiontimeout2));
			}

			// dialog exists only for the initial premium load; appends leave it null, so nothing
			// is dismissed.
			if (dialog != null)
				dialog.dismiss();
		}
	}

	/**
	 * Builds the adapter rows from the loader's list. doInBackground only raises its thread
	 * priority, so all real work happens on the UI thread in onPreExecute and onPostExecute.
	 */
	private class ConstructTask extends AsyncTask<String, Void, String>  {

		private Context context;
		private boolean hasDialog, clear, startDownload, fromStorage;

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
				final TextView text = (TextView) waitDialog.findViewById(R.id.textRefresh);
				text.setText(getString(R.string.pleasewait));
				final ImageView image = (ImageView) waitDialog.findViewById(R.id.imageRefresh);
				image.setImageResource(R.drawable.ic_wait);
				waitDialog.show();
			}

			if (fromStorage) {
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
			// A clearing build also hides the empty panel first, then brings it back with the
			// no-games text if the loader's list is empty.
			if (clear) {
				releasesAdapter.clear();
				undoNoReleases();
				if (dl.getShowBlockList().isEmpty())
					setNoReleases(getString(R.string.main_nogames1), getString(R.string.main_nogames2));
			}

			// Adds every entry of the loader's current list in order.
			for (ShowBlock s : dl.getShowBlockList())
				releasesAdapter.add(s);
			// Detaches the appending-wait footer whenever the list has any footer attached.
			if (lvJustin.getFooterViewsCount() > 0)
				lvJustin.removeFooterView(waitAppendView);
			if (hasDialog && waitDialog != null)
				waitDialog.dismiss();
			// When requested, a fresh download from page 0 follows the build; the calls in
			// DownloadTask pass false, so no loop starts.
			if (startDownload)
				startRefreshing();
		}
	}
}
