/*
 * Shows the details screen for one game release, built from a ShowBlock passed in the fragment
 * arguments. onCreateView fills the title, art, date, platforms and link blocks from that
 * ShowBlock and decides whether the release is already out. While online, it starts a DataLoader
 * download and a LoadExtraDetails task that polls until the download ends, then adds the buy link,
 * article and other-release blocks. The watchlist is a colon-delimited id string in shared
 * preferences, which the floating button toggles and rehashFavoritedGames writes back. View clicks
 * and menu items are routed by id to the YouTube, Steam, web, buy dialog, share and calendar
 * actions.
 */
package com.teldatec.gamesfeed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.teldatec.gamesfeed.datahandling.DataLoader;
import com.teldatec.gamesfeed.datahandling.DatabaseHandler;
import com.teldatec.gamesfeed.tasks.DownloadGameArtTask;
import com.teldatec.gamesfeed.tasks.RefreshWatchlistTask;
import com.teldatec.gamesfeed.uielements.ArticleBlock;
import com.teldatec.gamesfeed.uielements.BuyLinkBlock;
import com.teldatec.gamesfeed.uielements.BuyLinkDialog;
import com.teldatec.gamesfeed.uielements.LoadBlock;
import com.teldatec.gamesfeed.uielements.OfficialLinkBlock;
import com.teldatec.gamesfeed.uielements.OtherReleasesBlock;
import com.teldatec.gamesfeed.uielements.OtherReleasesBlockElement;
import com.teldatec.gamesfeed.uielements.SteamBlock;
import com.teldatec.gamesfeed.uielements.YoutubeBlock;
import com.teldatec.gamesfeed.util.ArticleData;
import com.teldatec.gamesfeed.util.BuyLinkData;
import com.teldatec.gamesfeed.util.Game;
import com.teldatec.gamesfeed.util.OtherReleaseData;
import com.teldatec.gamesfeed.util.Release;
import com.teldatec.gamesfeed.util.ShowBlock;
import com.melnykov.fab.FloatingActionButton;
import com.nirhart.parallaxscroll.views.ParallaxScrollView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Registered as the click listener of each block and the watchlist button, so onClick tells them
 * apart by view id.
 */
public class gamedetailsFragment extends GamesFeedFragment implements View.OnClickListener {
	public static final String STEAM_BASE_URL = "http://store.steampowered.com/app/";
	// Unique tag required for the intent extras passed to the Custom Tabs Fallback.
	private static final String EXTRA_CUSTOM_TABS_SESSION
			= "android.support.customtabs.extra.SESSION";

	// Toolbar color option
	private static final String EXTRA_CUSTOM_TABS_TOOLBAR_COLOR
			= "android.support.customtabs.extra.TOOLBAR_COLOR";

	/**
	 * Created anew in each onCreateView and shared with DataLoader, the platform text lookups and
	 * the buy link dialog.
	 */
	DatabaseHandler db;
	/**
	 * Holds both the download state polled by LoadExtraDetails and the result lists read once
	 * polling ends.
	 */
	DataLoader dl;
	private ShowBlock sB;
	private int platformCounter = 0;
	/**
	 * alreadyReleased is decided in onCreateView and later read by the options menu, the share
	 * text and the buy link dialog.
	 */
	private boolean alreadyReleased, openedFromWatchlist, openedFromJustin, comingFromMultipane;
	/**
	 * Read from the "releaseId" argument, default 0, and used only to build the share and calendar
	 * links.
	 */
	private int releaseId;
	/**
	 * Stays null when the ShowBlock has no release date; date, platforms, watchlist button and
	 * options menu all depend on it.
	 */
	private Release specifiedRelease;
	private Game specifiedGame;
	/**
	 * Kept as a field so onPause can cancel the polling task.
	 */
	private LoadExtraDetails lED;
	private LinearLayout llGameDetails;
	private LoadBlock lB;
	private BuyLinkBlock buyLinkBlock;
	private SharedPreferences preferences;
	/**
	 * Holds the watchlist ids in stored order and is always rewritten to preferences as a whole by
	 * rehashFavoritedGames.
	 */
	private ArrayList<Integer> favoritedGameList;
	private FloatingActionButton fabWatchlist;
	private boolean favorited = false;
	private MenuItem favoriteItem;
	/**
	 * Stays null unless shouldReceiveAds() was true, which is why openYoutubeClip checks it before
	 * use.
	 */
	private InterstitialAd mInterstitialAd;

	// Polls the loader until the download finishes, pulsing the load indicator meanwhile.
	private class LoadExtraDetails extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
		}

		/**
		 * Sleeps in 200 ms steps while the loader reports a download in progress, and each round
		 * triggers one progress update. The return value is not used by onPostExecute.
		 */
		@Override
		protected String doInBackground(String... params) {
			while (dl.isDownloading()) {
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (lB != null) {
					publishProgress();
				}
			}
			return null;
		}

		/**
		 * Runs on the UI thread; doInBackground only publishes when lB is set.
		 */
		@Override
		protected void onProgressUpdate(Void... values) {
			lB.switchIcon();
		}

		/**
		 * AsyncTask skips this method once the task is cancelled, so a pause before the download
		 * ends leaves the extra blocks unbuilt. On a load error, only the indicator is hidden.
		 */
		@Override
		protected void onPostExecute(String result) {
			lB.setVisibility(View.GONE);
			if (!dl.getErrorLoading()) {
				constructBuyLinkBlock();
				constructArticleBlocks();
				constructOtherReleasesBlock();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gamedetailsfragment, container, false);
		analyticsRegisterScreen("Gamedetails");
		setHasOptionsMenu(true);
		db = new DatabaseHandler(this.getActivity());
		dl = new DataLoader(getActivity(), db);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (shouldReceiveAds()) {
			// Create the InterstitialAd and set the adUnitId.
			mInterstitialAd = new InterstitialAd(getActivity());
			mInterstitialAd.setAdUnitId(getString(R.string.adid));
			// Create ad request.
			requestNewInterstitial();
		}
		// Arguments are expected to be set; when the "showBlock" entry is absent the error layout
		// is shown instead.
		Bundle args = getArguments();
		releaseId = args.getInt("releaseId", 0);
		sB = (ShowBlock) args.getSerializable("showBlock");
		if (sB != null) {
			specifiedGame = new Game(sB.getGameId(), sB.getTitle(), sB.getYoutubeVideoId(), sB.getYoutubeCredit(), sB.getYoutubeChannelId(), sB.getG2aLink(), sB.getViewAmount(), sB.getOfficialLink(), sB.getSteamAppId());
			// A release is built only when a date exists; otherwise the screen behaves as for an
			// already released game with no date shown.
			if (sB.getReleaseDate() != null) {
				specifiedRelease = new Release(sB.getReleaseDay(), sB.getReleaseMonth(), sB.getReleaseYear(), sB.getGameId(), sB.getPublisherId(), sB.getFakeDate(), sB.getReleaseDate());
			}
			comingFromMultipane = args.getBoolean("comingFromMultipane", false);
			openedFromWatchlist = args.getBoolean("openedFromWatchlist", false);
			openedFromJustin = args.getBoolean("openedFromJustin", false);
			llGameDetails = (LinearLayout) view.findViewById(R.id.llGameDetails);
			TextView tvTitle = (TextView) view.findViewById(R.id.tvGameDetailsTitle);
			tvTitle.setText(specifiedGame.getTitle());
			ImageView ivGameArt = (ImageView) view.findViewById(R.id.ivGameArt);
			// Running on the thread pool executor keeps the art download from queueing behind
			// other AsyncTasks on the default serial executor.
			new DownloadGameArtTask(ivGameArt, specifiedGame.getGameId(), this.getActivity(), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			TextView tvDate = (TextView) view.findViewById(R.id.tvGameDate);
			TextView tvPlatforms = (TextView) view.findViewById(R.id.tvGamePlatforms);
			if (specifiedRelease != null) {
				tvDate.setText(specifiedRelease.getReleaseDateText(getActivity()));
				// A non-empty fake date replaces the formatted release date text.
				if (!specifiedRelease.getFakeDate().contentEquals("")) {
					tvDate.setText(specifiedRelease.getFakeDate());
				}
				tvPlatforms.setText(sB.getPlatformsText(getActivity(), db, " - ", false));
			} else {
				tvDate.setVisibility(View.GONE);
				tvPlatforms.setVisibility(View.GONE);
			}
			TextView tvTrailer = (TextView) view.findViewById(R.id.tvTrailer);
			TextView tvCredit = (TextView) view.findViewById(R.id.tvCredit);
			tvCredit.setText(specifiedGame.getYoutubeCredit());
			YoutubeBlock youtubeBlock = (YoutubeBlock) view.findViewById(R.id.ybYoutube);
			// An empty video id hides the block, so onClick only receives YouTube clicks when an
			// id exists.
			if (specifiedGame.getYoutubeVideoId().contentEquals("")) {
				youtubeBlock.setVisibility(View.GONE);
			} else {
				youtubeBlock.setOnClickListener(this);
			}
			SteamBlock steamBlock = (SteamBlock) view.findViewById(R.id.sbSteamBlock);
			// The Steam block is shown only when a Steam app id exists and the platform list, if
			// any (top-list games have none), contains id 1. Boxing makes contains() compare
			// against the list's Integer values.
			Integer platformId = 1;
			if (specifiedGame.getSteamAppId().contentEquals("") || (sB.getPlatformList() != null && !sB.getPlatformList().contains(platformId))) {
				steamBlock.setVisibility(View.GONE);
			} else {
				steamBlock.setOnClickListener(this);
			}

			// Starts hidden; constructBuyLinkBlock shows it once the loader returned at least one
			// buy link.
			buyLinkBlock = (BuyLinkBlock) view.findViewById(R.id.blbBuyLinkBlock);
			buyLinkBlock.setVisibility(View.GONE);
			buyLinkBlock.setOnClickListener(this);
			if (specifiedRelease != null) {
				java.text.DateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd");
				Date currentDate = new Date();
				Date releaseDate = new Date();
				try {
					releaseDate = df.parse(specifiedRelease.getReleaseYear() + "-" + specifiedRelease.getReleaseMonthWithLeadingZero() + "-" + specifiedRelease.getReleaseDayWithLeadingZero());
					// Adds one day so the release day itself still counts as
					// unreleased. A date of 2015-03-07 parses to local midnight and becomes
					// 2015-03-08 00:00, so the game shows as released only from the 8th.
					releaseDate.setTime(releaseDate.getTime() + DateUtils.DAY_IN_MILLIS);
				} catch (Exception e) {
					// On a parse failure the release is placed 1 ms after now, so after() is false
					// and the game counts as unreleased.
					releaseDate.setTime(currentDate.getTime() + 1);
				}
				// after() is strict: with the release at 2015-03-08 00:00, a current time of
				// exactly that instant still counts as unreleased.
				if (currentDate.after(releaseDate)) {
					TextView tvBuyLink = (TextView) buyLinkBlock.findViewById(R.id.tvBuyLink);
					// Only released games get this label; unreleased ones keep the text from the
					// layout.
					tvBuyLink.setText(getString(R.string.gamedetails_buylink));
					alreadyReleased = true;
				} else {
					alreadyReleased = false;
				}
			} else {
				TextView tvBuyLink = (TextView) buyLinkBlock.findViewById(R.id.tvBuyLink);
				tvBuyLink.setText(getString(R.string.gamedetails_buylink));
				alreadyReleased = true;
			}
			OfficialLinkBlock officialLinkBlock = (OfficialLinkBlock) view.findViewById(R.id.olbOfficialLinkBlock);
			if (specifiedGame.getOfficialLink().contentEquals("")) {
				officialLinkBlock.setVisibility(View.GONE);
			} else {
				officialLinkBlock.setOnClickListener(this);
			}
			lB = (LoadBlock) view.findViewById(R.id.lbLoadBlock);
			// Offline, the load indicator is hidden and no download starts, so the buy link stays
			// hidden and no article or other-release blocks are added.
			if (isOnline()) {
				if (!dl.isDownloading()) {
					// The region comes from "pref_region", default "1".
					dl.downloadGameDetails(specifiedGame.getGameId(), sB.getReleaseId(), preferences.getString("pref_region", "1"));
					lED = new LoadExtraDetails();
					lED.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else {
				lB.setVisibility(View.GONE);
			}
			favoritedGameList = new ArrayList<>();
			preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// "0" marks an empty watchlist. Otherwise the string is split on ':', e.g. "12:40:7"
			// gives [12, 40, 7], and favorited becomes true if any id equals this game's id; a
			// non-numeric piece makes parseInt throw.
			if (!preferences.getString(getString(R.string.preferences_key_favorites), "0").contentEquals("0")) {
				String[] gameListString = preferences.getString(getString(R.string.preferences_key_favorites), "0").split(":");
				for (String s : gameListString) {
					favoritedGameList.add(Integer.parseInt(s));
					if (Integer.parseInt(s) == specifiedGame.getGameId()) {
						favorited = true;
					}
				}
			}
			fabWatchlist = (FloatingActionButton) view.findViewById(R.id.fabWatchlist);
			fabWatchlist.setOnClickListener(this);
			// The button only appears for an unreleased game with a known release, showing the
			// remove icon when it is already on the watchlist.
			if (specifiedRelease != null) {
				if (favorited) {
					fabWatchlist.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_watchlist_remove));
				}
				if (alreadyReleased) {
					fabWatchlist.setVisibility(View.GONE);
				}
			} else {
				fabWatchlist.setVisibility(View.GONE);
			}

			// A negative region id skips the check; otherwise region 2 with a preference of "1",
			// for example, shows the warning dialog.
			if (sB.getRegionId() >= 0 && sB.getRegionId() != Integer.parseInt(preferences.getString("pref_region", "1"))) {
				AlertDialog.Builder regionWarningBuilder = new AlertDialog.Builder(getActivity());
				regionWarningBuilder.setMessage(getString(R.string.gamedetails_regionwarning_message));
				regionWarningBuilder.setTitle(getString(R.string.gamedetails_regionwarning_title));
				regionWarningBuilder.setCancelable(true);
				regionWarningBuilder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog regionWarning = regionWarningBuilder.create();
				regionWarning.show();
			}
		} else {
			// Without a ShowBlock, the scroll content and watchlist button are hidden and the
			// error layout is shown.
			ParallaxScrollView pSV = (ParallaxScrollView) view.findViewById(R.id.PSV_gamedetailsfragment);
			pSV.setVisibility(View.GONE);
			FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fabWatchlist);
			fab.setVisibility(View.GONE);
			LinearLayout ll = (LinearLayout) view.findViewById(R.id.llGamedetailsFragmentError);
			ll.setVisibility(View.VISIBLE);
		}
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (lED != null) {
			// Cancelling stops the task from touching the views after the pause.
			lED.cancel(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case (R.id.ybYoutube):
				analyticsRegisterEvent("Gamedetails", "Youtube", "Click");
				openYoutubeClip();
				break;
			case (R.id.sbSteamBlock):
				analyticsRegisterEvent("Gamedetails", "Steam", "Click");
				openWebTab(Uri.parse(STEAM_BASE_URL + specifiedGame.getSteamAppId()));
				break;
			case (R.id.olbOfficialLinkBlock):
				analyticsRegisterEvent("Gamedetails", "Website", "Click");
				openWebTab(Uri.parse(specifiedGame.getOfficialLink()));
				break;
			case (R.id.blbBuyLinkBlock):
				analyticsRegisterEvent("Gamedetails", "Buylink", "Click");
				// The buy link dialog gets its own copy of the loader's list.
				ArrayList<BuyLinkData> list = new ArrayList<>();
				for (BuyLinkData bld : dl.getBuyLinkDataList()) {
					list.add(bld);
				}
				BuyLinkDialog bld = new BuyLinkDialog(getActivity(), alreadyReleased, list, db);
				bld.show();
				break;
			case (R.id.fabWatchlist):
				processFavoritesClick();
				break;

		}
	}

	/**
	 * Shows a loaded interstitial first, then opens the video either in the YouTube app through
	 * the vnd.youtube scheme or, when that app has no launch intent, as a web watch page.
	 */
	private void openYoutubeClip() {
		if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}
		// check if youtube is installed
		if (isAppInstalled("com.google.android.youtube")) {
			// if so launch youtube app
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + specifiedGame.getYoutubeVideoId()));
			startActivity(intent);
		} else {
			// otherwise launch browser
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + specifiedGame.getYoutubeVideoId())));
		}
	}

	/**
	 * The Custom Tabs session and toolbar color extras are attached only on API 18 and up because
	 * Bundle.putBinder does not exist below that; browsers that do not know these extras ignore
	 * them.
	 */
	private void openWebTab(Uri uri) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Bundle extras = new Bundle();
			extras.putBinder(EXTRA_CUSTOM_TABS_SESSION, null);
			browserIntent.putExtra(EXTRA_CUSTOM_TABS_TOOLBAR_COLOR, getActivity().getResources().getColor(R.color.appthemecolor));
			browserIntent.putExtras(extras);
		}
		startActivity(browserIntent);
	}

	protected boolean isAppInstalled(String packageName) {
		// A package counts as installed only if it has a launch intent, so an installed app
		// without a launcher activity reports false.
		Intent mIntent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
		if (mIntent != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is inflated only with a release, and the calendar item stays visible only for
		// premium users when the game is unreleased.
		if (specifiedRelease != null) {
			inflater.inflate(R.menu.gamedetails, menu);
			MenuItem menuItem = menu.findItem(R.id.action_addtocalendar);
			if (!isPremiumUser() || alreadyReleased) {
				menuItem.setVisible(false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Share can only be chosen when the menu was inflated, which needs specifiedRelease, so
		// its dereference below is not reached with null.
		switch (item.getItemId()) {
			case (R.id.action_addtocalendar):
				analyticsRegisterEvent("Gamedetails", "Add to calendar", "Click");
				addThisReleaseToCalendar();
				break;
			case (R.id.action_share):
				analyticsRegisterEvent("Gamedetails", "Share", "Click");
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				String shareBody;
				if (alreadyReleased) {
					shareBody = getString(R.string.gamedetails_sharebody_past);
				} else {
					shareBody = getString(R.string.gamedetails_sharebody);
				}
				// Each %game%, %platform%, %date% and %url% token in the chosen template is
				// replaced in turn; platforms are joined with ", ".
				shareBody = shareBody.replace("%game%", specifiedGame.getTitle());
				shareBody = shareBody.replace("%platform%", sB.getPlatformsText(getActivity(), db, ", ", true));
				shareBody = shareBody.replace("%date%", specifiedRelease.getReleaseDateText(getActivity()));
				shareBody = shareBody.replace("%url%", "https://releases.example/release/?r=" + releaseId);
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, specifiedGame.getTitle());
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.gamesfeedmessage) + ": " + shareBody);
				startActivity(Intent.createChooser(sharingIntent, "Share via"));
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Toggles the watchlist state based on favorited, updating the toast, button icon, in-memory
	 * list and stored string. The toast templates use the token "%game", not "%game%".
	 */
	private void processFavoritesClick() {

		if (!favorited) {//if game is not in our favorites
			analyticsRegisterEvent("Gamedetails", "Watchlist", "Add");
			Toast toast = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.gamedetails_favorites_activated).replace("%game", specifiedGame.getTitle()), Toast.LENGTH_SHORT);
			TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
			if (v != null) v.setGravity(Gravity.CENTER);
			toast.show();
			fabWatchlist.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_watchlist_remove));
			favorited = true;
			// favorited tracks membership, so the id is appended only while absent from the list.
			favoritedGameList.add(specifiedGame.getGameId());
			rehashFavoritedGames();
		} else {
			analyticsRegisterEvent("Gamedetails", "Watchlist", "Remove");
			Toast toast = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.gamedetails_favorites_deactivated).replace("%game", specifiedGame.getTitle()), Toast.LENGTH_SHORT);
			TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
			if (v != null) v.setGravity(Gravity.CENTER);
			toast.show();
			fabWatchlist.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_watchlist_add));
			favorited = false;
			// Boxing selects remove(Object), which removes the id value; remove(int) would treat
			// it as a list index.
			favoritedGameList.remove(new Integer(specifiedGame.getGameId()));
			rehashFavoritedGames();
			// When opened from the watchlist, the screen is left because this game is no longer on
			// it.
			if (openedFromWatchlist) {
				reroutAfterRemoveFromFavorites();
			}
		}
	}

	/**
	 * Joins the list with ':', e.g. [12, 40] becomes "12:40", and writes "0" for an empty list,
	 * the same marker onCreateView reads as empty. The timestamp is stored in seconds cast to int,
	 * and commit() writes synchronously before the sync task starts. Syncing needs the host
	 * activity to be a GamesFeedActivity.
	 */
	private void rehashFavoritedGames() {
		SharedPreferences.Editor editor = preferences.edit();
		// build delimited string of favorites
		String s = "";
		int counter = 0;
		for (Integer i : favoritedGameList) {
			if (counter == 0) {
				s = "" + i;
			} else {
				s = (s + ":" + i);
			}
			counter++;
		}
		if (counter == 0) {
			s = "0";
		}
		editor.putString(getString(R.string.preferences_key_favorites), s);
		long unixTime = (System.currentTimeMillis() / 1000L);
		editor.putInt(getString(R.string.preferences_key_favorites_timestamp), (int) unixTime);
		editor.commit();
		if (preferences.getBoolean("isGoogleSignedIn", false)) {
			RefreshWatchlistTask rWT = new RefreshWatchlistTask(getActivity(), ((GamesFeedActivity) getActivity()).getIdToken(), false, null);
			rWT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void reroutAfterRemoveFromFavorites() {
		// A main_container view marks the two-pane layout: the left pane then gets a fresh
		// FavoritesFragment and the right one a WelcomeFragment set to WELCOME_FAVORITES;
		// otherwise the activity is finished.
		if ((getActivity().findViewById(R.id.main_container)) != null) {
			WelcomeFragment welcomeFragment = new WelcomeFragment();
			Bundle args = new Bundle();
			args.putInt(WelcomeFragment.WELCOME_REFERENCE, WelcomeFragment.WELCOME_FAVORITES);
			welcomeFragment.setArguments(args);
			// start a new fragment transaction
			getFragmentManager().beginTransaction()
					.replace(R.id.main_left, new FavoritesFragment())
					.replace(R.id.main_container, welcomeFragment)
					.commit();
		} else {
			getActivity().finish();
		}
	}

	/**
	 * Adds the block only when other releases exist, with one element per release and a divider
	 * after each, the last included. Each element takes its release id as view id, and a non-empty
	 * fake date replaces its date text.
	 */
	private void constructOtherReleasesBlock() {
		ArrayList<OtherReleaseData> otherReleasesForGame = dl.getOtherReleaseDataList();
		if (!otherReleasesForGame.isEmpty()) {
			OtherReleasesBlock orb = new OtherReleasesBlock(getActivity());
			llGameDetails.addView(orb);
			LinearLayout llOtherReleases = (LinearLayout) orb.findViewById(R.id.otherReleaseBlockll);
			for (OtherReleaseData ord : otherReleasesForGame) {
				OtherReleasesBlockElement orbe = new OtherReleasesBlockElement(getActivity(), ord.getReleaseDateText(getActivity()));
				if (!ord.getFakeDate().contentEquals("")) {
					orbe.setReleaseDate(ord.getFakeDate());
				}
				orbe.setId(ord.getReleaseId());
				orbe.setPlatformText(ord.getSortedPlatformString(db));
				llOtherReleases.addView(orbe);
				View divider = getActivity().getLayoutInflater().inflate(R.layout.otherreleaseblockdivider, null);
				llOtherReleases.addView(divider);
			}
		}
	}

	private void constructBuyLinkBlock() {
		ArrayList<BuyLinkData> buyLinkDataList = dl.getBuyLinkDataList();
		// An empty list leaves the block hidden as set in onCreateView.
		if (!buyLinkDataList.isEmpty()) {
			buyLinkBlock.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Articles are appended to the end of llGameDetails in list order; onPostExecute calls this
	 * before constructOtherReleasesBlock, so they sit above the other releases.
	 */
	private void constructArticleBlocks() {
		ArrayList<ArticleData> articleDataList = dl.getArticleDataList();
		if (!articleDataList.isEmpty()) {
			for (ArticleData ad : articleDataList) {
				ArticleBlock ab = new ArticleBlock(getActivity(), ad);
				llGameDetails.addView(ab);
			}
		}
	}

	/**
	 * Called only after mInterstitialAd has been created.
	 */
	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	}

	/**
	 * Opens the calendar's event editor prefilled for the release day. Calendar.MONTH is
	 * zero-based, so release month 3 becomes 2 (March). The start is 20:00 local time with the
	 * current seconds and milliseconds kept, the end 1 ms later, and the event is marked all day.
	 */
	private void addThisReleaseToCalendar() {
		Calendar cal = Calendar.getInstance();
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		cal.set(Calendar.DAY_OF_MONTH, specifiedRelease.getReleaseDay());
		cal.set(Calendar.MONTH, specifiedRelease.getReleaseMonth() - 1);
		cal.set(Calendar.YEAR, specifiedRelease.getReleaseYear());
		cal.set(Calendar.HOUR_OF_DAY, 20);
		cal.set(Calendar.MINUTE, 0);

		intent.putExtra("beginTime", cal.getTimeInMillis());
		intent.putExtra("endTime", cal.getTimeInMillis() + 1);
		intent.putExtra("allDay", true);

		intent.putExtra(CalendarContract.Events.TITLE, specifiedGame.getTitle());
		intent.putExtra(CalendarContract.Events.DESCRIPTION, "https://releases.example/release/?r=" + releaseId);

		startActivity(intent);
	}
}
