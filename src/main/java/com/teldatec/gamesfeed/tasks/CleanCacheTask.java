/*
 * Deletes cached files whose names follow the underscore-and-numeric-id pattern once they are old
 * enough, working on a background thread at minimum priority. Without the forced flag a file must
 * be more than two days past its last modification. With the flag, any matching file modified
 * before now is removed.
 */
package com.teldatec.gamesfeed.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.teldatec.gamesfeed.datahandling.DatabaseHandler;

import java.io.File;
import java.util.Calendar;

public class CleanCacheTask extends AsyncTask<Object, Object, Object>
{

	private Context context;
	private DatabaseHandler db;
	private boolean forced;

	public CleanCacheTask(Context context, DatabaseHandler db, boolean forced)
	{
		this.context = context;
		this.db = db;
		this.forced = forced;
	}

	@Override
	protected Object doInBackground(Object... params)
	{

		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		cleanCache();

		return null;
	}

	private void cleanCache()
	{

		// Any exception, including a null listing from getCacheDir().list(), ends the whole pass
		// silently, and no files after that point are examined.
		try
		{

			String[] files = context.getCacheDir().list();

			if(files.length != 0)
			{

				for(int i = 0; i < files.length; i++)
				{

					// Format: xxxx_#####.ext (four-character extension)
					String[] firstParts = files[i].split("_");

					if(firstParts.length > 1 && firstParts[1].length() > 4)
					{

						// Drops the last four characters of the second part, so "gameart_57.jpg"
						// gives "57". Names without an underscore, or with four characters or
						// fewer after it, are skipped.
						String gameIdString = firstParts[1].substring(0, firstParts[1].length()-4);


						boolean isNumber = false;

						try
						{
							// Only whether the parse succeeds matters here. For "x_ab.jpg" the
							// trimmed part is "ab", the parse fails, and the file is kept.
							Integer.parseInt(gameIdString);
							isNumber = true;
						}
						catch(Exception e) {}

						if(isNumber)
						{

							File file = new File(context.getCacheDir(), files[i]);

							Calendar date = Calendar.getInstance();
							date.setTimeInMillis(file.lastModified());

							if(!forced)
							{

								// Unforced runs push the cutoff two days past the modification
								// time. A file touched one day ago survives, and one touched three
								// days ago is deleted.
								date.add(Calendar.DATE, 2);

							}

							Calendar currentDate = Calendar.getInstance();

							if(currentDate.after(date))
							{
								file.delete();
							}

						}

					}

				}

			}

		}
		catch(Exception e) {}

	}

}
