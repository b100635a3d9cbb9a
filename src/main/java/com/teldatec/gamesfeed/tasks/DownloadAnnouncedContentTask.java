/*
 * Fetches announced releases for the given platform filter and region on a background thread and
 * hands them to the shared DataLoader. It first waits for DataLoader's block-by-platform update
 * flag to clear. It then compares a server minimum version with the installed version code,
 * downloads a JSON array and turns each entry into a ShowBlock. The outcome goes back through
 * DataLoader setters: the list, the final-page flag, the error and update flags, and last the
 * downloading flag.
 */
package com.teldatec.gamesfeed.tasks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.teldatec.gamesfeed.datahandling.DataLoader;
import com.teldatec.gamesfeed.datahandling.DatabaseHandler;
import com.teldatec.gamesfeed.util.ShowBlock;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

public class DownloadAnnouncedContentTask extends AsyncTask<Object, Object, Object>
{

	DataLoader dl;
	DatabaseHandler db;
	HttpURLConnection urlConnection;
	private InputStream is;
	private Context context;
	private String regionId;
	private String filterString;

	/**
	 * Shared by both requests and reset between them, so the second check reflects only the
	 * announced-content download.
	 */
	boolean connectionSuccess = false;

	public DownloadAnnouncedContentTask(Context context, DataLoader dl, String filterString, String regionId)
	{
		this.context = context;
		this.db = new DatabaseHandler(context);
		this.dl = dl;
		this.filterString = filterString;
		this.regionId = regionId;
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

			// Any failure, such as a timeout, leaves connectionSuccess false, and the version
			// comparison below is skipped.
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

				// The body is read as a bare integer with newlines stripped, so "42\n" parses as
				// 42. If the installed version code is lower, both the update and error flags are
				// raised, yet the announced list is still fetched and parsed below.
				if(Integer.parseInt(result.replace("\n", "")) > versionCode)
				{
					dl.setRequiresUpdate(true);
					dl.setErrorLoading(true);
				}

			}
			catch(Exception e) {}

		}

		connectionSuccess = false;
		try
		{

			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

			// The limit date is today in yyyy-MM-dd form, using the device's default time zone.
			// filterString and regionId are inserted without encoding, so they must already be
			// URL-safe.
			URL url = new URL(DataLoader.BASE_URL + "fetchannounced.php" + "?" +
					"platformIds=" + filterString + "&" +
					"regionId=" + regionId + "&" +
					"limitdate=" + dateFormat.format(new Date()));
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

			// A literal "null" body means there are no entries. It sets the final-page flag and
			// leaves the list and the error flag untouched.
			if(!result.contentEquals("null"))
			{
				try
				{
					JSONArray jArray = new JSONArray(result);

					ArrayList<ShowBlock> showBlockList = new ArrayList<ShowBlock>();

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
						// releaseDate is read as yyyy-MM-dd: characters 0 to 4 give the year, 5 to
						// 7 the month and 8 to 10 the day.
						int day = Integer.parseInt(jsonData.getString("releaseDate").substring(8, 10));
						int month = Integer.parseInt(jsonData.getString("releaseDate").substring(5, 7));
						int year = Integer.parseInt(jsonData.getString("releaseDate").substring(0, 4));
						String steamAppId = jsonData.getString("steamappid");
						int releaseRegionId = jsonData.getInt("regionId");
						int creationTimestamp = jsonData.getInt("creationTimestamp");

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
								steamAppId,
								releaseRegionId,
								creationTimestamp);

						showBlockList.add(showBlock);
					}

					// Reached only when every entry parsed. Unlike the paged feed task, a non-null
					// response never sets the final-page flag here; only a literal "null" body
					// does.
					dl.setShowBlockList(showBlockList);

				}
				catch(JSONException e)
				{
					// One malformed entry discards the whole list. No list is set and the error
					// flag is raised.
					Log.e("log_tag", "Error parsing data "+e.toString());
					dl.setErrorLoading(true);
				}
			}
			else
			{
				dl.setFinalPage(true);
			}
		}
		else
		{
			// The announced request failed. The outcome of the version check has no effect on this
			// branch.
			dl.setErrorLoading(true);
		}

		// Cleared last on every path, including errors, so it changes only after the list and the
		// other flags have been set.
		dl.setDownloading(false);

		return null;
	}

}
