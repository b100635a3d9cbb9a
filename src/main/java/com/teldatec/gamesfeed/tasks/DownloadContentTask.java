/*
 * Loads one page of show blocks into the shared DataLoader on a background thread, choosing
 * between the platform feed, a favourites list and a search. Like the announced-content task, it
 * first waits for DataLoader's block-by-platform update, then checks the server minimum version,
 * then downloads and parses a JSON array of ShowBlocks. For the first favourites page it refreshes
 * the watch list synchronously and reloads the favourite game ids from preferences before
 * downloading. For other first pages it starts a watch-list refresh afterwards, in onPostExecute.
 */
package com.teldatec.gamesfeed.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.datahandling.DataLoader;
import com.teldatec.gamesfeed.datahandling.DatabaseHandler;
import com.teldatec.gamesfeed.util.ShowBlock;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadContentTask extends AsyncTask<Object, Object, Object>
{

	/**
	 * Page size the server is expected to return. A shorter page marks the end of the results.
	 */
	public static final int AMOUNT_RESULTS_PER_PAGE = 20;

	DataLoader dl;
	DatabaseHandler db;
	HttpURLConnection urlConnection;
	private InputStream is;
	private Context context;
	private String regionId;
	private int page;
	private String filterString;
	/**
	 * When non-null, selects the favourites endpoint. On page 0 its value is replaced by the
	 * stored favourites string.
	 */
	private String gameString;
	/**
	 * When non-null, selects the search endpoint, which takes precedence over gameString.
	 */
	private String searchQuery;
	private RefreshWatchlistTask refreshWatchlistTask;
	private String mIdToken;

	boolean connectionSuccess = false;

	public DownloadContentTask(Context context, DataLoader dl, int page, String filterString, String gameString,
							   String searchQuery, String regionId, String idToken)
	{
		this.context = context;
		this.db = new DatabaseHandler(context);
		this.dl = dl;
		this.page = page;
		this.filterString = filterString;
		this.gameString = gameString;
		this.searchQuery = searchQuery;
		this.regionId = regionId;
		this.mIdToken = idToken;
	}

	@Override
	protected Object doInBackground(Object... param)
	{
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		String result = "";

		// Wait until the blocks have been updated.
		while(dl.getBlockByPlatformUpdate())
		{
			try { Thread.sleep(25); }
			catch(Exception e) {}
		}

		// Check if an app update is required.
		try
		{
			URL url = new URL(DataLoader.BASE_URL + "minvers.php");
			OkHttpClient client = new OkHttpClient.Builder()
					.connectTimeout(10, TimeUnit.SECONDS)
					.writeTimeout(10, TimeUnit.SECONDS)
					.readTimeout(30, TimeUnit.SECONDS)
					.build();
			Request request = new Request.Builder()
					.url(url)
					.build();
			Response response = client.newCall(request).execute();

			result = response.body().string();

			connectionSuccess = true;
		}
		catch(Exception e) {}

		if(connectionSuccess)
		{

			// Get current app version code.
			try
			{

				PackageManager manager = context.getPackageManager();
				PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
				int versionCode = info.versionCode;

				if(Integer.parseInt(result.replace("\n", "")) > versionCode)
				{
					dl.setRequiresUpdate(true);
					dl.setErrorLoading(true);
				}

			}
			catch(Exception e) {}

		}

		// Built on every run, but it is only run from onPostExecute on a first non-favourites
		// page, or called directly through refreshWatchList on the first favourites page.
		refreshWatchlistTask = new RefreshWatchlistTask(context, mIdToken, true,null);


		if(gameString != null && page == 0)
		{
			// Called directly on this background thread, before preferences are read, rather than
			// through an executor.
			refreshWatchlistTask.refreshWatchList(false);

			// Get gameIds from SharedPref.
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			// Falls back to "0" when nothing is stored, so the request still carries a gameIds
			// value.
			gameString = sharedPref.getString(context.getString(R.string.preferences_key_favorites), "0");
		}

		connectionSuccess = false;
		try
		{

			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

			URL url = new URL(DataLoader.BASE_URL + "fetchshow.php" + "?" +
					"from=" + page + "&" +
					"platformIds=" + filterString + "&" +
					"regionId=" + regionId + "&" +
					"limitdate=" + dateFormat.format(new Date()));

			if(gameString != null)
			{
				url = new URL(DataLoader.BASE_URL + "fetchspecific.php" + "?" +
						"from=" + page + "&" +
						"gameIds=" + gameString + "&" +
						"regionId=" + regionId + "&" +
						"limitdate=" + dateFormat.format(new Date()));
			}

			// Checked last, so a search query overrides both the platform feed and the favourites
			// endpoint. Only the query is URL-encoded.
			if(searchQuery != null)
			{
				url = new URL(DataLoader.BASE_URL + "fetchsearch.php" + "?" +
						"from=" + page + "&" +
						"q=" + URLEncoder.encode(searchQuery, "UTF-8") + "&" +
						"regionId=" + regionId + "&" +
						"limitdate=" + dateFormat.format(new Date()));
			}

			OkHttpClient client = new OkHttpClient.Builder()
					.connectTimeout(10, TimeUnit.SECONDS)
					.writeTimeout(10, TimeUnit.SECONDS)
					.readTimeout(30, TimeUnit.SECONDS)
					.build();
			Request request = new Request.Builder()
					.url(url)
					.build();
			Response response = client.newCall(request).execute();

			result = response.body().string();

			connectionSuccess = true;
		}
		catch(Exception e) {}

		// Unlike the announced task, a required update skips parsing entirely and sets the error
		// flag, even when the download succeeded.
		if(connectionSuccess && !dl.getRequiresUpdate())
		{

			if(!result.contentEquals("null"))
			{
				try
				{
					JSONArray jArray = new JSONArray(result);

					ArrayList<ShowBlock> showBlockList = new ArrayList<>();

					for(int i = 0; i < jArray.length(); i++)
					{

						JSONObject jsonData = jArray.getJSONObject(i);

						int releaseId = jsonData.getInt("releaseId");
						String releaseDate = jsonData.getString("releaseDate");
						int publisherId = jsonData.getInt("publisherId");
						String fakeDate = jsonData.getString("fakeDate");
						int gameId = jsonData.getInt("gameId");
						String title = jsonData.getString("title");
						String youtubeVideoId = jsonData.getString("youtubeVideoId");
						String youtubeCredit = jsonData.getString("youtubeCredit");
						String youtubeChannelId = jsonData.getString("youtubeChannelId");
						String g2aLink = jsonData.getString("g2aLink");
						int viewAmount = jsonData.getInt("viewAmount");
						String officialLink = jsonData.getString("officialLink");
						String platformConcat = jsonData.getString("platformConcat");
						int day = Integer.parseInt(jsonData.getString("releaseDate").substring(8, 10));
						int month = Integer.parseInt(jsonData.getString("releaseDate").substring(5, 7));
						int year = Integer.parseInt(jsonData.getString("releaseDate").substring(0, 4));
						// The ShowBlock built here omits the region id and creation timestamp that
						// the announced task passes.
						String steamAppId = jsonData.getString("steamappid");


						ShowBlock showBlock = new ShowBlock(
								releaseId,
								releaseDate,
								publisherId,
								fakeDate,
								gameId,
								title,
								youtubeVideoId,
								youtubeCredit,
								youtubeChannelId,
								g2aLink,
								viewAmount,
								officialLink,
								platformConcat,
								day, month, year,
								steamAppId);

						showBlockList.add(showBlock);
					}

					dl.setShowBlockList(showBlockList);

					// With 20 per page, a page of 13 entries sets the final-page flag. Exactly 20
					// leaves it clear, and the next page may come back as "null".
					if(showBlockList.size() < AMOUNT_RESULTS_PER_PAGE)
					{
						dl.setFinalPage(true);
					}

				}
				catch(JSONException e)
				{
					Log.e("log_tag", "Error parsing data "+e.toString());
					dl.setErrorLoading(true);
				}
			}
			else
			{
				// A "null" body means no more results. The final page is marked and the list is
				// left untouched.
				dl.setFinalPage(true);
			}
		}
		else
		{
			dl.setErrorLoading(true);
		}

		// Cleared on every path, after the list and the other flags are set.
		dl.setDownloading(false);

		return null;
	}

	@Override
	protected void onPostExecute(Object object)
	{
		// Runs when page is 0 and no favourites string was given, which includes a first search
		// page. The favourites path already refreshed synchronously in doInBackground.
		if(page == 0 && gameString == null)
		{
			refreshWatchlistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
}
