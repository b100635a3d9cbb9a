/*
 * Shows a TV details screen for one game passed in the fragment arguments as a serialized
 * ShowBlock, with actions to play the trailer, open a QR code dialog and toggle the game in the
 * favorites list. onCreate reads the arguments, then parses the colon-separated favorites string
 * from the default shared preferences to decide whether this game is already favorited. Only after
 * that does buildDetails build the overview row, the actions and the background. Clicks come back
 * through onActionClicked. The favorites toggle relabels the action, updates favorited and
 * favoritedGameList together, and has rehashFavoritedGames write the list and a timestamp back to
 * the preferences, starting a watchlist refresh when the user is signed in.
 */
package com.teldatec.gamesfeed.forTV;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.leanback.app.DetailsFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.OnActionClickedListener;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.teldatec.gamesfeed.MApp;
import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.datahandling.DatabaseHandler;
import com.teldatec.gamesfeed.tasks.DownloadIconTask;
import com.teldatec.gamesfeed.tasks.RefreshWatchlistTask;
import com.teldatec.gamesfeed.util.Game;
import com.teldatec.gamesfeed.util.ShowBlock;

import java.util.ArrayList;

import net.glxn.qrgen.android.QRCode;

public class TVGameDetailsFragment extends DetailsFragment implements
        OnActionClickedListener {

	private static final int DETAIL_THUMB_WIDTH = 256;
	private static final int DETAIL_THUMB_HEIGHT = 256;

	private ArrayObjectAdapter mRowsAdapter;
	private ArrayObjectAdapter mActionsAdapter;
	private int releaseId;
	private GamesFeedBackgroundManager mGamesFeedBackgroundManager;
	/**
	 * When true, removing the game from favorites finishes the hosting activity instead of leaving
	 * the screen open.
	 */
	private boolean openedFromWatchlist;
	private ShowBlock mShowBlock;
	private Game specifiedGame;
	/**
	 * Decides the favorite action's label and icon, and which branch processFavoritesClick takes;
	 * it must stay in step with favoritedGameList.
	 */
	private boolean favorited = false;
	private SharedPreferences preferences;
	/**
	 * In-memory copy of the stored favorites, parsed in onCreate and serialized back by
	 * rehashFavoritedGames after each toggle.
	 */
	private ArrayList<Integer> favoritedGameList;
	private DatabaseHandler db;
	/**
	 * Ids that onActionClicked compares against to route each click.
	 */
	private static final int ACTION_YOUTUBE = 20001;
	private static final int ACTION_MORE = 20002;
	private static final int ACTION_FAVORITE = 20003;
	/**
	 * Kept as a field so processFavoritesClick can relabel the same Action instance in place.
	 */
	private Action favoritesAction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get tracker. GA
		MApp.tracker().setScreenName("TV gamedetails");
		// Send a screen view.
		MApp.tracker().send(new HitBuilders.ScreenViewBuilder().build());
		// Connect to database
		db = new DatabaseHandler(getActivity());
		// Get the chosen item.
		Bundle args = getArguments();
		releaseId = args.getInt("releaseId", 0);
		openedFromWatchlist = args.getBoolean("openedFromWatchlist", false);
		// Every later step reads its game data from this ShowBlock.
		mShowBlock = (ShowBlock) args.getSerializable("showBlock");

		// The Game copy supplies the id for the favorites match and the title used in the toasts.
		specifiedGame = new Game(mShowBlock.getGameId(), mShowBlock.getTitle(),
				mShowBlock.getYoutubeVideoId(), mShowBlock.getYoutubeCredit(),
				mShowBlock.getYoutubeChannelId(), mShowBlock.getG2aLink(),
				mShowBlock.getViewAmount(), mShowBlock.getOfficialLink(),
				mShowBlock.getSteamAppId());

		// Get preferences to check if current game is a favorite
		favoritedGameList = new ArrayList<Integer>();
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Both the stored value "0" and the default for an absent key mean an empty list.
		// Otherwise the value holds ids joined by ":", so "12:40:7" splits into 12, 40 and 7, and
		// a game with id 40 is marked favorited.
		if (!preferences
				.getString(getString(R.string.preferences_key_favorites), "0")
				.contentEquals("0")) {
			String[] gameListString = preferences.getString(
					getString(R.string.preferences_key_favorites), "0").split(
					":");
			for (String s : gameListString) {
				// Every stored id is kept, not only the match, so the whole list can be written
				// back later.
				favoritedGameList.add(Integer.parseInt(s));
				if (Integer.parseInt(s) == specifiedGame.getGameId()) {
					favorited = true;
				}
			}
		}

		// Runs after favorited is known, because buildDetails chooses the favorite action's label
		// and icon from it.
		buildDetails();
	}

	private void buildDetails() {
		ClassPresenterSelector ps = new ClassPresenterSelector();
		// set detail presenter
		FullWidthDetailsOverviewRowPresenter rowPresenter = new FullWidthDetailsOverviewRowPresenter(
				new GameDetailsPresenter(getActivity(),db));
		// The selector picks the presenter by row class; only DetailsOverviewRow is registered,
		// and it is the only row added.
		ps.addClassPresenter(DetailsOverviewRow.class, rowPresenter);
		mRowsAdapter = new ArrayObjectAdapter(ps);

		DetailsOverviewRow detailsOverview = new DetailsOverviewRow(mShowBlock);
		mActionsAdapter = new ArrayObjectAdapter();
		// set defult icon
		detailsOverview.setImageDrawable(getResources().getDrawable(
				R.drawable.tv_noicon));
		//Download the icon
		new DownloadIconTask(detailsOverview, mShowBlock.getGameId(),
				getActivity(), false)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// Show the trailer action if a video exists and a YouTube app is
		// installed
		if (hasYoutubeVideo() && hasYoutubeAppInstalled()) {
			// Added only when there is a video id and a launch intent exists for either YouTube
			// package, as hasYoutubeAppInstalled checks.
			mActionsAdapter.add(new Action(ACTION_YOUTUBE, getActivity()
					.getString(R.string.TV_details_watchtrailer), "",
					getActivity().getResources().getDrawable(
							R.drawable.ic_youtube)));
		}

		// Show the more action if an official link or Steam id exists
		if (hasMoreOptions()) {
			mActionsAdapter.add(new Action(ACTION_MORE, getActivity()
					.getString(R.string.TV_details_more)));
		}

		// Check if game is favorite and ad an option to.
		if (!favorited) {
			// Label and icon follow the current favorited state; later toggles change only the
			// label.
			favoritesAction = new Action(ACTION_FAVORITE, getActivity()
					.getString(R.string.action_favorite), "",
					getActivity().getResources().getDrawable(
							R.drawable.ic_action_watchlist_add));

		} else {
			favoritesAction = new Action(ACTION_FAVORITE, getActivity()
					.getString(R.string.action_favorite_remove), "",
					getActivity().getResources().getDrawable(
							R.drawable.ic_action_watchlist_remove));
		}
		// The favorites action is always present and comes after the optional trailer and More
		// actions.
		mActionsAdapter.add(favoritesAction);

		detailsOverview.setActionsAdapter(mActionsAdapter);
		mRowsAdapter.add(detailsOverview);
		setAdapter(mRowsAdapter);
		// Start seting background.
		mGamesFeedBackgroundManager = new GamesFeedBackgroundManager(
				getActivity());
		// The background manager is created here and given the ShowBlock to pick the background
		// from.
		mGamesFeedBackgroundManager.updateBackground(mShowBlock);
		// Handle action clicks in this fragment
		rowPresenter.setOnActionClickedListener(this);
	}

	@Override
	public void onActionClicked(Action action) {
		// Routes by the action ids set in buildDetails.
		if (action.getId() == ACTION_YOUTUBE) {
			// If building the intent or starting the activity throws, the exception is swallowed,
			// so nothing is shown and the tracking event is not sent.
			try {
				// Get url from selected video
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("vnd.youtube:" + mShowBlock.getYoutubeVideoId()));
				// Execute intent
				startActivity(intent);
				//GA - Track
				MApp.tracker().send(
						new HitBuilders.EventBuilder().setCategory("Gamedetails")
								.setAction("Youtube").setLabel("Click").build());
			} catch (Exception e) {
			}
		} else if (action.getId() == ACTION_MORE) {
			showMoreDialog();
			//GA - Track
			MApp.tracker().send(
					new HitBuilders.EventBuilder().setCategory("Gamedetails")
							.setAction("TV more").setLabel("Click").build());
		} else if (action.getId() == ACTION_FAVORITE) {
			// Toggles the favorite state and persists it.
			processFavoritesClick();
		}
	}

	private boolean hasYoutubeVideo() {
		// An empty video id means there is no trailer to offer.
		return !mShowBlock.getYoutubeVideoId().contentEquals("");
	}

	private boolean hasYoutubeAppInstalled() {
		// getLaunchIntentForPackage returns null for an uninstalled package, so either the TV or
		// the phone YouTube app is enough.
		Intent youtubeTvLaunchIntent = getActivity()
				.getPackageManager()
				.getLaunchIntentForPackage("com.google.android.youtube.tv");

		Intent youtubeLaunchIntent = getActivity().getPackageManager()
				.getLaunchIntentForPackage("com.google.android.youtube");

		return (youtubeTvLaunchIntent != null || youtubeLaunchIntent != null);

	}

	private boolean hasMoreOptions() {
		// Either a non-empty official link or a non-empty Steam id enables the More action.
		return !mShowBlock.getOfficialLink().contentEquals("")
				|| !mShowBlock.getSteamAppId().contentEquals("");
	}

	private void showMoreDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.tvmoredialog);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		ImageView image = (ImageView) dialog
				.findViewById(R.id.TV_gamedetails_ivmore);
		// The wait image shows until the QR bitmap replaces it; if generation throws, the
		// exception is printed and the wait image stays.
		image.setImageResource(R.drawable.ic_wait);

		try {
			// The QR code encodes the release URL built from the ShowBlock's release id, and the
			// image is then sized to 512 by 512.
			Bitmap bm = QRCode.from(
					"https://releases.example/release/?r="
							+ mShowBlock.getReleaseId()).bitmap();
			image.setImageBitmap(bm);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					512, 512);
			image.setLayoutParams(layoutParams);
		} catch (Exception e) {
			System.out.println(e);
		}
		dialog.show();
	}

	private void processFavoritesClick() {
		// The current state picks the branch: add when not favorited, remove otherwise.
		if (!favorited) {
			Toast toast = Toast.makeText(
					getActivity().getApplicationContext(),
					getString(R.string.gamedetails_favorites_activated)
							.replace("%game", specifiedGame.getTitle()),
					Toast.LENGTH_SHORT);
			// Centers the toast text when the toast view holds the standard message TextView; the
			// null check covers custom views.
			TextView v = (TextView) toast.getView().findViewById(
					android.R.id.message);
			if (v != null)
				v.setGravity(Gravity.CENTER);
			toast.show();

			favoritesAction.setLabel1(getActivity().getString(
					R.string.action_favorite_remove));
			// Notifies the actions adapter so the relabeled action is redrawn.
			mActionsAdapter.notifyArrayItemRangeChanged(0, 5);
			favorited = true;
			// The id joins the in-memory list first, so the rehash that follows persists it.
			favoritedGameList.add(specifiedGame.getGameId());
			rehashFavoritedGames();
			// GA - Track
			MApp.tracker().send(
					new HitBuilders.EventBuilder().setCategory("Gamedetails")
							.setAction("Watchlist").setLabel("Add").build());
		} else {
			Toast toast = Toast.makeText(
					getActivity().getApplicationContext(),
					getString(R.string.gamedetails_favorites_deactivated)
							.replace("%game", specifiedGame.getTitle()),
					Toast.LENGTH_SHORT);
			TextView v = (TextView) toast.getView().findViewById(
					android.R.id.message);
			if (v != null)
				v.setGravity(Gravity.CENTER);
			toast.show();

			favoritesAction.setLabel1(getActivity().getString(
					R.string.action_favorite));
			mActionsAdapter.notifyArrayItemRangeChanged(0, 5);
			favorited = false;
			// Boxing the id makes this remove(Object) rather than remove(int index). With a plain
			// int, an id of 40 would be read as list position 40.
			favoritedGameList.remove(new Integer(specifiedGame.getGameId()));
			rehashFavoritedGames();
			// GA - Track
			MApp.tracker().send(
					new HitBuilders.EventBuilder().setCategory("Gamedetails")
							.setAction("Watchlist").setLabel("Remove").build());
			// If game was browsed through watchlist close the details screen.
			if (openedFromWatchlist) {
				// Leaves a watchlist view that no longer contains this game.
				reroutAfterRemoveFromFavorites();
			}
		}

	}

	// Refresh sharedpreferences with updated favorites list
	private void rehashFavoritedGames() {
		// Joins the list with ":", so [12, 40] becomes "12:40". An empty list is written as "0",
		// which onCreate reads back as no favorites.
		SharedPreferences.Editor editor = preferences.edit();
		int counter = 0;
		String s = "";
		for (Integer i : favoritedGameList) {
			if (counter == 0) {
				s = "" + i;
			} else {
				s = s + ":" + i;
			}
			counter = counter + 1;
		}
		if (counter == 0) {
			s = "0";
		}
		editor.putString(getString(R.string.preferences_key_favorites), s);
		// Unix time in seconds, narrowed to int for storage.
		long unixTime = System.currentTimeMillis() / 1000L;
		editor.putInt(getString(R.string.preferences_key_favorites_timestamp),
				(int) unixTime);
		// commit writes synchronously, so the new list is stored before the refresh task is
		// started.
		editor.commit();
		// If signed in refresh watchlist from backend
		if (preferences.getBoolean("isGoogleSignedIn", false)) {
			// The host activity is cast to GamesFeedTVActivity to get the sign-in id token, so
			// this path only works inside that activity.
			RefreshWatchlistTask rWT = new RefreshWatchlistTask(getActivity(),
					((GamesFeedTVActivity) getActivity()).getIdToken(), false,
					null);
			rWT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void reroutAfterRemoveFromFavorites(){
		getActivity().finish();
	}

}
