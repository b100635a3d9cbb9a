/*
 * Loads a game's art into either an ImageView or a leanback BackgroundManager, depending on which
 * constructor built the task. The background step looks first for a cached "gameart_<id>.jpg" in
 * the app cache directory. On a miss, and only if the data preferences allow it, it asks the
 * server for an image code, downloads that JPEG and writes it back to the cache. onPostExecute
 * then shows the bitmap held in mGameArt, or, when forceSetImage is set and nothing loaded, a
 * built-in placeholder that differs by target.
 */
package com.teldatec.gamesfeed.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import androidx.leanback.app.BackgroundManager;
import android.widget.ImageView;

import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.datahandling.DataLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadGameArtTask extends AsyncTask<Object, Object, Bitmap>
{

	private ImageView ivGameArt;
	private BackgroundManager mBackgroundManager;
	private int gameId;
	// Show a placeholder image when no game art is available.
	private boolean forceSetImage;
	private Context context;
	/**
	 * Carries the result between threads: doInBackground sets it, and onPostExecute reads it
	 * instead of its parameter.
	 */
	private Bitmap mGameArt;

	public DownloadGameArtTask(ImageView iv, int gameId, Context context, boolean forceSetImage)
	{
		this.ivGameArt = iv;
		this.gameId = gameId;
		this.context = context;
		this.forceSetImage = forceSetImage;
	}

	public DownloadGameArtTask(BackgroundManager bm, int gameId, Context context, boolean forceSetImage)
	{
		this.mBackgroundManager = bm;
		this.gameId = gameId;
		this.context = context;
		this.forceSetImage = forceSetImage;
	}

	@Override
	protected Bitmap doInBackground(Object... params)
	{
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		// A cached file is used even when data use is disabled, so art already on disk shows
		// offline.
		readFromStorage(gameId);

		if(mGameArt != null)
		{
			return mGameArt;
		}
		else
		{

			// Get datasaver preference.
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			// With the defaults (Wi-Fi only off, data allowed), the network path runs on any
			// connection.
			Boolean wifiOnly = sharedPref.getBoolean("pref_data_wifi", false);

			// Image is only fetched when allowed by data preferences.
			if(!wifiOnly || isConnectedWifi(context))
			{

				Boolean mAllowData = sharedPref.getBoolean("pref_data", true);

				if(mAllowData)
				{

					String imageCode = "";

					try
					{
						URL url = new URL(DataLoader.BASE_URL + "fetchgameart.php?gameId=" + gameId);
						OkHttpClient client = new OkHttpClient.Builder()
								.connectTimeout(10, TimeUnit.SECONDS)
								.writeTimeout(10, TimeUnit.SECONDS)
								.readTimeout(30, TimeUnit.SECONDS)
								.build();
						Request request = new Request.Builder()
								.url(url)
								.build();
						Response response = client.newCall(request).execute();

						imageCode = response.body().string();

					}
					catch(Exception e) {}

					if(imageCode == null)
					{
						imageCode = "";
					}

					// An empty code, whether from a failed request or an empty response, means no
					// art, and the result is null.
					if(!imageCode.contentEquals(""))
					{
						try
						{
							// The image is fetched through a plain URL stream rather than OkHttp,
							// so none of the timeouts above apply to it.
							InputStream in = new URL(DataLoader.BASE_URL + "gameart/" + imageCode + ".jpg").openStream();
							this.mGameArt = BitmapFactory.decodeStream(in);
							in.close();

							// Saved under the name that readFromStorage and CleanCacheTask look
							// for, recompressed as JPEG at quality 80. Later runs reuse it until
							// the cache cleaner removes it.
							saveToStorage(mGameArt);

						}
						catch(Exception e)
						{
							this.mGameArt = null;
						}

						return mGameArt;
					}
					else
					{
						this.mGameArt = null;
					}
				}
				else
				{
					this.mGameArt = null;
				}
			}
			else
			{
				this.mGameArt = null;
			}

			return mGameArt;
		}
	}

	protected void onPostExecute(Bitmap icon)
	{
		if(mGameArt != null)
		{
			// The ImageView target is checked first. The background is set only while the manager
			// is attached.
			if(ivGameArt != null)
			{
				ivGameArt.setImageBitmap(mGameArt);
			}
			else if(mBackgroundManager != null && mBackgroundManager.isAttached())
			{
				mBackgroundManager.setBitmap(mGameArt);
			}
		}
		else if(forceSetImage)
		{
			if(ivGameArt != null)
			{
				// Placeholder for an ImageView. A BackgroundManager gets the default TV background
				// instead.
				mGameArt = BitmapFactory.decodeResource(context.getResources(), R.drawable.gamedetails_noimageavailable);
				ivGameArt.setImageBitmap(mGameArt);
			}
			else if(mBackgroundManager != null && mBackgroundManager.isAttached())
			{
				mGameArt = BitmapFactory.decodeResource(context.getResources(), R.drawable.tv_defaultbackground);
				mBackgroundManager.setBitmap(mGameArt);
			}
		}
	}

	private void saveToStorage(Bitmap bm)
	{
		// BitmapFactory returns null for data it cannot decode, and nothing is written then.
		if(bm == null)
		{
			return;
		}
		File artFile = new File(context.getCacheDir(), "gameart_" + gameId + ".jpg");

		try
		{
			FileOutputStream fos = new FileOutputStream(artFile);
			bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void readFromStorage(int gameId)
	{
		Bitmap bitmap = null;

		try
		{
			File f = new File(context.getCacheDir(), "gameart_" + gameId + ".jpg");

			// A file that exists but fails to decode leaves mGameArt null, so the network path
			// runs next.
			if(f.exists())
			{
				FileInputStream fis = new FileInputStream(f);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
				mGameArt = bitmap;
			}


		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

	}

	public static NetworkInfo getNetworkInfo(Context context){

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	/**
	 * True only for an active, connected network of Wi-Fi type. When there is no active network,
	 * the result is false.
	 */
	public static boolean isConnectedWifi(Context context){
		NetworkInfo info = getNetworkInfo(context);
		return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
	}

}
