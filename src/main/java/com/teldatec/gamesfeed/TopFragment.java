/*
 * Shows a paged list of top releases and opens a release's details when a row is tapped.
 * onCreateView builds the list and, when online, shows a blocking dialog and calls
 * startRefreshing. startRefreshing and startAppending ask the DataLoader for a page, then start a
 * DownloadTask that polls it until it stops downloading. On success that task runs a
 * ConstructTask, which rebuilds the adapter for page 0 or adds to it otherwise, and then advances
 * dataPage. Scrolling near the list's end starts the next page's download while no download is
 * running and the loader has not reached its final page.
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

public class TopFragment extends GamesFeedFragment implements AbsListView.OnScrollListener {

	private ListView lvTop;
	private RelativeLayout rlTopNoReleases;
	private View waitAppendView;
	
	DataLoader dl;
	DatabaseHandler db;
	/**
	 * Page that the next download asks for. 0 means the finished download rebuilds the list.
	 * DownloadTask raises it by one after each successful load, so after a refresh it is 1 and the
	 * next append asks for page 1.
	 */
	private int dataPage;
	private ReleasesAdapter releasesAdapter;
	private SharedPreferences preferences;
	
	private Dialog dialog, waitDialog;
	private View view;
	
	/**
	 * Wait-icon phase, flipped between 0 and 1 on each polling tick. It is reset to 0 before each
	 * download so every download starts on the upright icon.
	 */
	private int refreshIconState;
	
	/**
	 * The latest onScroll values are kept here because onScrollStateChanged does not receive them,
	 * yet isScrollCompleted needs them when scrolling stops.
	 */
	private int currentFirstVisibleItem;
	private int currentVisibleItemCount;
	private int currentTotalItemCount;
	private int currentScrollState;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.topfragment, container, false);
		
		analyticsRegisterScreen(getString(R.string.title_fragment_top));
		
		db = new DatabaseHandler(getActivity());
		dl = new DataLoader(getActivity(), db);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		lvTop = (ListView)view.findViewById(R.id.lvTop);
		releasesAdapter = new ReleasesAdapter(getActivity());
		lvTop.setAdapter(releasesAdapter);
		lvTop.setOnScrollListener(TopFragment.this);
		lvTop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				ShowBlock sB = releasesAdapter.getShowBlockAtPosition(position);
				
				// A main_container in the activity's layout means a two-pane layout: the details
				// fragment replaces its content in place. Otherwise the separate gamedetails
				// activity opens. Both routes pass the same releaseId and showBlock.
				if(getActivity().findViewById(R.id.main_container) != null){
	        		gamedetailsFragment detailsFragment = new gamedetailsFragment();
	        		Bundle args = new Bundle();
	        		args.putSerializable("showBlock", sB);
	        		args.putInt("releaseId", sB.getReleaseId());
	        		detailsFragment.setArguments(args);
	        		getFragmentManager().beginTransaction().replace(R.id.main_container, detailsFragment).commit();
				}else{
					Intent i = new Intent(getActivity(), gamedetails.class);
					i.putExtra("releaseId", sB.getReleaseId());
					i.putExtra("showBlock", sB);
					startActivity(i);
				}
			}
		});
		
		rlTopNoReleases = (RelativeLayout)view.findViewById(R.id.rlTopNoReleases);
		
		// Inflated without a parent so it can serve as a list footer. ConstructTask removes it
		// once rows are added.
		waitAppendView = inflater.inflate(R.layout.appendingwait, null, false);
		
		// Offline, no download is tried and the no-releases panel explains the missing connection
		// instead of an empty list.
		if(isOnline()){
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
		}else{
			setNoReleases(getString(R.string.noconnection1), getString(R.string.noconnection2));
		}
		
		return view;
	}
	
	/**
	 * Always clears the adapter before adding rows. fromStorage first loads the loader's list from
	 * the database, and startDownload begins a fresh page-0 download after the rows are shown.
	 */
	public void refresh(boolean hasDialog, boolean startDownload, boolean fromStorage){
		new ConstructTask(getActivity(), hasDialog, true, startDownload, fromStorage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Adds the loader's current list to the rows already shown and never reads from storage.
	 */
	public void append(boolean hasDialog, boolean startDownload){
		new ConstructTask(getActivity(), hasDialog, false, startDownload, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Hides the list and shows the two-line message panel. undoNoReleases reverses this, and each
	 * rebuild calls it first.
	 */
	private void setNoReleases(String line1, String line2){
		lvTop.setVisibility(View.GONE);
		rlTopNoReleases.setVisibility(View.VISIBLE);
		
		TextView tvLine1 = (TextView)view.findViewById(R.id.tvNoReleasesLine1);
		tvLine1.setText(line1);
		TextView tvLine2 = (TextView)view.findViewById(R.id.tvNoReleasesLine2);
		tvLine2.setText(line2);
	}
	
	private void undoNoReleases(){
		lvTop.setVisibility(View.VISIBLE);
		rlTopNoReleases.setVisibility(View.GONE);
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.currentFirstVisibleItem = firstVisibleItem;
		this.currentVisibleItemCount = visibleItemCount;
		this.currentTotalItemCount = totalItemCount;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.currentScrollState = scrollState;
		this.isScrollCompleted();
	}
	
	private void isScrollCompleted(){
		// Appends when the last visible row is within two rows of the end and scrolling has
		// stopped. For example, first=10, visible=8, total=20 gives 18 >= 18, so the next page
		// loads. No download may be running, and the loader must not have reached its final page.
		if(this.currentFirstVisibleItem + this.currentVisibleItemCount >= this.currentTotalItemCount - 2 && this.currentScrollState == SCROLL_STATE_IDLE && !this.dl.isDownloading() && !this.dl.isFinalPage()){
			startAppending();
		}
	}
	
	private void startRefreshing(){
		if(isOnline()){
			if(!this.dl.isDownloading()){
				// Page 0 makes the finished download rebuild the list instead of appending to it;
				// clearing the final-page flag lets scrolling load further pages again.
				dataPage = 0;
				this.dl.setFinalPage(false);
				this.dl.downloadTopContent(dataPage);
				
				// Restarts the icon animation at the upright image for this download.
				refreshIconState = 0;
				
				DownloadTask downloadTask = new DownloadTask();
				downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else{
				Toast.makeText(getActivity().getApplicationContext(), getString(R.string.alreadyrefreshing), Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(getActivity().getApplicationContext(), getString(R.string.noconnection), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void startAppending(){
		if(isOnline()){
			if(!this.dl.isDownloading()){
				// Reuses dataPage without resetting it, so the page after the last successful one
				// is requested.
				this.dl.downloadTopContent(dataPage);
				
				refreshIconState = 0;
				
				DownloadTask downloadTask = new DownloadTask();
				downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else{
				Toast.makeText(getActivity().getApplicationContext(), getString(R.string.alreadyrefreshing), Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(getActivity().getApplicationContext(), getString(R.string.noconnection), Toast.LENGTH_LONG).show();
		}
	}
	
	private String getFilterString(){
		return "0";
	}
	
	private class DownloadTask extends AsyncTask<String, Void, String>{
		
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected String doInBackground(String... params) {
			// Polls the loader every 200 ms until its download ends. Each tick publishes progress
			// so the dialog icon alternates. An interrupted sleep is only logged and polling goes
			// on.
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
		protected void onProgressUpdate(Void... values) {
			// Only 0 and 1 are swapped. Any other value would stay as it is and leave the icon
			// unchanged.
			if(refreshIconState == 0){
				refreshIconState = 1;
			}else if(refreshIconState == 1){
				refreshIconState = 0;
			}
			// isAdded guards getString, which needs the fragment attached to an activity.
			if(dialog != null && isAdded()){
				TextView tv = (TextView) dialog.findViewById(R.id.textRefresh);
				tv.setText(getString(R.string.refreshmessage));
				ImageView image = (ImageView) dialog.findViewById(R.id.imageRefresh);
				if(refreshIconState == 0){
					image.setImageResource(R.drawable.ic_wait);
				}else if(refreshIconState == 1){
					image.setImageResource(R.drawable.ic_wait_tilted);
				}
			}
		}
		 
		 
		@Override
		protected void onPostExecute(String result) {
			// The result of a screen left while it downloaded is dropped.
			if (!isAdded()) return;
			if(!dl.getErrorLoading()){
				// no error while downloading
				if(dataPage == 0){
					refresh(false, false, false);
				}else{
					append(false, false);
				}
				// Advanced only on success, so a failed page is asked for again on the next
				// attempt.
				dataPage++;
			}else{
				// error while downloading
				if(dl.getRequiresUpdate()){
					setNoReleases(getString(R.string.requiresupdate1), getString(R.string.requiresupdate2));
				}else{
					setNoReleases(getString(R.string.connectiontimeout1), getString(R.string.connectiontimeout2));
				}
			}
			// The startup dialog is dismissed on success and on error alike.
			if(dialog != null){
				dialog.dismiss();
			}
		}
	}
	
	private class ConstructTask extends AsyncTask<String, Void, String>{
		
		/**
		 * The first four flags are fixed per task. "clear" tells whether onPostExecute empties the
		 * adapter before adding rows.
		 */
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
			// A separate waitDialog is used, so the startup dialog field is not replaced while it
			// may still be showing.
			if(hasDialog){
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
			
			// Runs in onPreExecute, on the main thread, so the loader's list is set before
			// onPostExecute reads it.
			if(fromStorage){
				dl.setShowBlockList(db.getShowBlockList());
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// The background step only raises its thread's priority. All list work happens in
			// onPostExecute on the main thread.
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Empties the adapter and restores the list view first, then shows the no-games panel
			// only if the loader's list is empty.
			if(clear){
				releasesAdapter.clear();
				undoNoReleases();
				if(dl.getShowBlockList().isEmpty()){
					setNoReleases(getString(R.string.main_nogames1), getString(R.string.main_nogames2));
				}
			}
			for(ShowBlock s : dl.getShowBlockList()){
				releasesAdapter.add(s);
			}
			// Drops the appending-wait footer when the list has any footer attached.
			if(lvTop.getFooterViewsCount() > 0){
				lvTop.removeFooterView(waitAppendView);
			}
			if(hasDialog && waitDialog != null){
				waitDialog.dismiss();
			}
			// Starting the refresh last means stored rows are already on screen while fresh data
			// downloads.
			if(startDownload){
				startRefreshing();
			}
		}
	}
}
