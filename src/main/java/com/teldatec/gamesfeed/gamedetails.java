/*
 * Opens the details screen for one release, from an in-app tap, a notification or a link. If the
 * intent already carries a ShowBlock, the details fragment is added at once. Otherwise a dialog
 * shows while the DataLoader fetches that release, and DownloadTask polls until it finishes and
 * then continues the opening. Screens started from a notification or a link send an analytics
 * event and route Up and Back to the main activity. For in-app opens only, a GoogleApiClient
 * records a view action between onStart and onStop.
 */
package com.teldatec.gamesfeed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.teldatec.gamesfeed.datahandling.DataLoader;
import com.teldatec.gamesfeed.datahandling.DatabaseHandler;
import com.teldatec.gamesfeed.util.ShowBlock;

import java.util.ArrayList;

public class gamedetails extends GamesFeedActivity implements View.OnClickListener{

	private SharedPreferences preferences;
	
	private int releaseId;
	private ShowBlock sB;
	/**
	 * These two flags record how the screen was opened. isImmediateStartup is set when either is
	 * true.
	 */
	private boolean fromNotification = false;
	private boolean fromURL = false;
	private boolean isImmediateStartup = false;
	
	DataLoader dl;
	DatabaseHandler db;
	private Dialog dialog;
	
	private ArrayList<Integer> favoritedGameList;
	private ArrayList<Integer> notifiedGameList;
	
	/**
	 * Kept so DownloadTask can finish the opening later with the same intent and saved state that
	 * onCreate received.
	 */
	private Intent toBePassedIntent;
	private Bundle toBePassedSavedInstanceState;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamedetailscontainer);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		Intent i = getIntent();
		toBePassedIntent = i;
		toBePassedSavedInstanceState = savedInstanceState;
		
		String action = i.getAction();
		Uri data = i.getData();
		// A view intent with a URI counts as a link. Its release comes only from the "r" query
		// parameter, and the ShowBlock must be downloaded.
		if(Intent.ACTION_VIEW.equals(action) && data != null){
			// "r" must be a decimal integer. A missing or non-numeric value asks for release 0,
			// which the server does not know, so the not-found panel shows.
			try {
				releaseId = Integer.parseInt(data.getQueryParameter("r"));
			} catch (NumberFormatException e) {
				releaseId = 0;
			}
			sB = null;
			fromURL = true;
		}else{
			// Without the extra the release id is 0. The other extras and the app-indexing data
			// are taken from the intent only on this branch.
			releaseId = i.getIntExtra("releaseId", 0);
			sB = (ShowBlock)i.getSerializableExtra("showBlock"); 
			fromNotification = i.getBooleanExtra("fromNotification", false);
			
			mClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
			aiUrl = Uri.parse("https://gamesfeed.example/r/?r=" + releaseId);
			aiTitle = sB.getTitle();
			String shareBody = getString(R.string.gamedetails_sharebody_appindex);
			shareBody = shareBody.replace("%game%", sB.getTitle());
			shareBody = shareBody.replace("%date%", sB.getReleaseDateText(this));
			aiDescription = shareBody;
		}
		
		if(fromNotification){
			isImmediateStartup = true;
			MApp.tracker().send(new HitBuilders.EventBuilder()
		    	.setCategory("Notification")
		    	.setAction("Notification opened")
		    	.setLabel("Opened gamedetails")
		    	.build());
		}else if(fromURL){
			isImmediateStartup = true;
			MApp.tracker().send(new HitBuilders.EventBuilder()
		    	.setCategory("URL")
		    	.setAction("URL opened")
		    	.setLabel("Opened gamedetails")
		    	.build());
		}
		
		// A ShowBlock in hand skips the network. A missing one needs a download before the
		// fragment can be built.
		if(sB != null){
			continueWithOpeningGamedetails(savedInstanceState, i);
		}else{
			db = new DatabaseHandler(this);
			dl = new DataLoader(this, db);
			
			// Offline, only a toast appears and no fragment is added.
			if(isOnline()){
				dialog = new Dialog(gamedetails.this);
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
				Toast.makeText(getApplicationContext(), getString(R.string.noconnection), Toast.LENGTH_SHORT).show();
			}
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()){
			case android.R.id.home:
				// Opened from a notification or link, Up starts the main activity before
				// finishing, so the user lands there instead of leaving the app.
				if(isImmediateStartup){
					startActivity(new Intent(this, main.class));
				}
				this.finish();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
	
	@Override
	public void onClick(View v) {
	}

	@Override
	public void onBackPressed() {
		// Back behaves like Up here. Other opens keep the default back behaviour.
		if(isImmediateStartup){
			startActivity(new Intent(this, main.class));
			this.finish();
		}else{
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing here keeps a dialog that is still showing from outliving the activity's
		// window.
		if(dialog != null){
			dialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Returns false when there is no active network as well as when it is not connected.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null && netInfo.isConnected();
	}
	
	private void startRefreshing(){
		if(isOnline()){
			if(!dl.isDownloading()){
				// Requests the single release for the saved "pref_region" preference, with "1"
				// when it is unset.
				dl.downloadSpecificShowblock(releaseId, preferences.getString("pref_region", "1"));
				
				DownloadTask downloadTask = new DownloadTask();
				downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else{
				Toast.makeText(getApplicationContext(), getString(R.string.alreadyrefreshing), Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(getApplicationContext(), getString(R.string.noconnection), Toast.LENGTH_SHORT).show();
		}
	}
	
	private class DownloadTask extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected String doInBackground(String... params) {
			// Waits in 200 ms steps until the loader reports the download done. An interrupted
			// sleep is logged and the wait continues.
			while(dl.isDownloading()){
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		 
		 
		@Override
		protected void onPostExecute(String result) {
			// A screen turned or closed meanwhile has dropped its dialog; its new one loads again.
			if(isDestroyed()){
				return;
			}
			// On error sB keeps its earlier value, and the opening continues with it.
			if(!dl.getErrorLoading()){
				sB = dl.getSpecificallyLoadedShowblock();
			}
			if(dialog != null){
				dialog.dismiss();
			}
			continueWithOpeningGamedetails(toBePassedSavedInstanceState, toBePassedIntent);
		}
	}
	
	private void continueWithOpeningGamedetails(Bundle savedInstanceState, Intent i){
		// On multipane devices a notification or link open hands the release to the main activity
		// with the same extras and finishes this one.
		if (getResources().getBoolean(R.bool.multipane) && isImmediateStartup) {
            Intent mainIntent = new Intent(this, main.class);
            mainIntent.putExtra("releaseId", releaseId);
            mainIntent.putExtra("showBlock", sB);
            startActivity(mainIntent);
            finish();
        }
        if (findViewById(R.id.gamedetails_container) != null) {
            // After recreation, the fragment manager restores the existing fragment. Adding it
            // again would stack a duplicate. A link turned while loading has none yet.
            if (savedInstanceState != null && getFragmentManager().findFragmentById(R.id.gamedetails_container) != null) {
                return;
            }
            gamedetailsFragment detailsFragment = new gamedetailsFragment();
            Bundle args = new Bundle();
            args.putInt("releaseId", releaseId);
    		args.putSerializable("showBlock", sB);
            // "openedFromWatchlist" is copied from the intent and defaults to false.
            args.putBoolean("openedFromWatchlist", i.getBooleanExtra("openedFromWatchlist", false));
            detailsFragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(R.id.gamedetails_container, detailsFragment).commit();
        }
	}
	
	/**
	 * Set only on the in-app branch of onCreate. While it is null, link-opened screens skip all
	 * app-indexing calls.
	 */
	private GoogleApiClient mClient;
	private Uri aiUrl;
	private String aiTitle;
	private String aiDescription;
	
	/**
	 * Builds the view action from the title, description and release URL fixed in onCreate.
	 * onStart and onStop each build a fresh one with the same values.
	 */
	public Action getAIAction(){
		Thing object = new Thing.Builder().setName(aiTitle).setDescription(aiDescription).setUrl(aiUrl).build();
		return new Action.Builder("http://schema.org/ViewAction").setObject(object).setActionStatus("http://schema.org/CompletedActionStatus").build();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(mClient != null){
		    mClient.connect();
		    // connect() is only asked for here; the view action starts without waiting for it.
		    AppIndex.AppIndexApi.start(mClient, getAIAction());
		}
	}
	@Override
	public void onStop() {
		if(mClient != null){
		    // Ends the action before disconnecting so the end call still has the client.
		    AppIndex.AppIndexApi.end(mClient, getAIAction());
		    mClient.disconnect();
		}
		super.onStop();
	}
	
}
