package com.mivorio.dev720744.app832398;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself handles the control-button clicks and the adapter's row click and
 * context-menu callbacks; refreshPlaylistView passes it to PlaylistAdapter as both listeners.
 */
public class Audio365631 extends MivorioActivity
	implements View.OnClickListener,
			PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener
{

	/**
	 * Static, so one checker is shared by every instance of the activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * -1 means not resolved yet; share texts pass it to AppInfo.getLabel as the fallback when no
	 * track text exists.
	 */
	int appLabelRes = -1;
	/**
	 * Mirrors the text last put in the title view, even when the view is missing; it is saved
	 * across recreation and compared with the no_track string to decide whether the title may be
	 * overwritten.
	 */
	private String statusText;
	private Playlist playlist;
	private TextView titleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * When true and the service is known, a playlist refresh or a connection starts track 0,
	 * provided the service is stopped or paused on another list.
	 */
	private boolean needsRefresh;
	/**
	 * Decides whether the playlist goes through the manager service; it also gates saving the
	 * playlist in onStop and refreshing the ad in onRestart.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request that arrived before the refresh menu item existed;
	 * onCreateOptionsMenu replays it once the item is found, and it is saved under
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshSpinning;
	/**
	 * Keeps the refresh menu item in the options menu; when false onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private CacheSyncTask cacheSyncTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and row index carried across the
	 * write-settings screen and the permission prompt; -1 in either means no request is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors are replaced by applyTheme, which onCreate runs; the repeat and shuffle
	 * indicator updaters read them.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBound turns true only in onServiceConnected; serviceBinding marks a bindService call
	 * made since the last unbind, so onStart does not bind twice and onStop unbinds only when a
	 * bind was made.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	/**
	 * When null, download, delete and download-and-play fall back to start intents for
	 * AudioCacheService, and cancel-download and reset-position do nothing with the cache.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private View trackInfoView;
	/**
	 * True while dialog 2 (track info) is meant to be up; it is saved and restored, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched; non-null means dialog 3 is pending, and it is saved
	 * as a parcelable so a recreated activity resumes the fetch.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of a live stream whose metadata came back null or empty; a later info request for the
	 * same URL shows the empty dialog at once without another fetch. Volatile because the metadata
	 * callback writes it.
	 */
	volatile String lastBadHtml;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheHelper cacheListener;
	private boolean blinkVisible = false;
	/**
	 * Each run flips the current-time label between visible and invisible, so while the blinker
	 * runs the elapsed time flashes; stopBlinking leaves it visible.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created with the activity on the main thread, so posted runnables such as removeDialog calls
	 * run on the UI thread after the current callback returns.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; it is used once, when the
	 * service connects or the playlist view refreshes, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private static final String ACTIVITY_TYPE = "Audio";

	/**
	 * Once a second while the service plays, copies the playback position into the seek bar and
	 * the elapsed-time label, then reposts itself on the seek bar; it stops rescheduling as soon
	 * as isPlaying is false or the service or bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {

			if (audioService == null) return;

			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					// A position of -1 means the service has none, so the label shows 0:00.
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					// Posting on the seek bar keeps the timer tied to that view; onStop drops the
					// field, which ends the chain at the next run.
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio365631_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 means no swatch color; the control bar is recolored only for a known dark color, while
	 * applyTheme(-1) falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColorDark, int primaryColor) {
		if (primaryColorDark != -1) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) ll.setBackgroundColor(primaryColorDark);
		}

		applyTheme(primaryColor);
	}

	/**
	 * Accent comes from the given color or, for -1, from the toolbar theme's primary color; tint
	 * is the theme's secondary color derived from the accent. If the color is -1 and no toolbar
	 * theme resolves, accentColor keeps its earlier value.
	 */
	private void applyTheme(int primaryColor) {
		if (primaryColor == -1) {
			int style = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (style != 0) {
				primaryColor = ThemeUtils.getPrimary(ThemeUtils.getThemedContext(this, style));
				accentColor = primaryColor;
			}
		} else {
			accentColor = primaryColor;
		}

		// With no toolbar theme the tint equals the accent, so the shuffle and repeat indicators
		// look like the other controls.
		tintColor = accentColor;

		int style = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (style != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, style), accentColor);
		}

		// Transport buttons and time texts take the accent; the shuffle and repeat indicators take
		// the tint, which updateShuffleIndicator and updateRepeatIndicator reuse as their off
		// color.
		ImageView v = (ImageView)findViewById(R.id.play);
		if (v != null) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		v = (ImageView)findViewById(R.id.pause);
		if (v != null) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) tv.setTextColor(accentColor);

		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(accentColor);

		v = (ImageView)findViewById(R.id.prev);
		if (v != null) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		v = (ImageView)findViewById(R.id.next);
		if (v != null) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		v = (ImageView)findViewById(R.id.indicator_shuffle);
		if (v != null) v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		v = (ImageView)findViewById(R.id.indicator_repeat);
		if (v != null) v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) tv.setTextColor(accentColor);
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, saved state
	 * is restored before the playlist path is chosen, and the theme is applied last, once every
	 * view exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean restoringTrackInfo = false;

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio365631_activity_title);

		// The stub is replaced by the music_controls layout; NO_ID lets the inflated root keep the
		// id from that layout, which onToolbarSwatchReady looks up as a LinearLayout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Cached in fields so updatePlayPauseButtons can toggle them; it performs the same lookup
		// when they are still null.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells the RecyclerView that item changes do not change its own size, so adapter updates
		// skip a full relayout of the list.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app label resource is resolved once per instance and reused for the app name in share
		// texts.
		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getLabelRes(this);
		}

		// Only on recreation: restores the dialog state, the last failed stream URL, the
		// track-info fields, the title and the menu flags.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;

			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A fetch still pending at save time counts as restoring track info, so onCreate loads
			// the playlist with a max age of 0 further down.
			AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
			if (item != null) {
				restoringTrackInfo = true;
			}
			gettingTrackInfoItem = item;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is written straight into the view so it shows before the service
			// connects.
			String statusText = savedInstanceState.getString("StatusText");
			this.statusText = statusText;
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Extras are read only on first creation, so a rotation does not trigger autoplay again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsRefresh = false;

		// If the manager is idle, either asks it to LOAD an expandable playlist or builds a fixed
		// one now; if it is already loading, only the flags are restored and the pending broadcast
		// supplies the list.
		if (!Audio365631_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio365631_track_types,
				R.array.Audio365631_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 0;
				// restoringTrackInfo is also true when a track-info fetch was in progress at save
				// time. In that case, or when the dialog was showing, a max age of 0 is sent
				// instead of 86400000 ms (24 × 60 × 60 × 1000).
				if ((!showingTrackInfo) && (!restoringTrackInfo)) {
					maxAge = 86400000; // 24 hrs
				}
				// LOAD reads the named JSON file; the outcome arrives as PLAYLIST_LOADED, or as
				// PLAYLIST_NOT_LOADED, which makes the receiver call loadPlaylistFromManager to
				// expand from resources.
				Intent serviceIntent = new Intent(
					"com.mivorio.dev720744.app832398.Audio365631.PlaylistManager.action.LOAD", null, this,
					Audio365631_PlaylistManager.class);
				serviceIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME",
					"Audio365631_playlist.json");

				serviceIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

				this.startService(serviceIntent);
			} else {
				// Non-expandable lists are built synchronously from the file, title, description
				// and type arrays, so no broadcast follows and the view is filled right away.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.storagePath = "Audio365631/playlist_832398_720744_365631";

				builder = builder.fromResources(this,
					R.array.Audio365631_track_files,
					R.array.Audio365631_track_titles, R.array.Audio365631_track_descriptions,
					R.array.Audio365631_track_types);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;

				// Saved modes are applied at build time so the list order agrees with the
				// indicators.
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();

				builder.ownerClassName = this.getClass().getName();

				this.playlist = builder.build();

				refreshPlaylistView();
			}
		} else {
			// Manager already busy, for example a load started by an earlier instance: the flags
			// are recomputed only on a fresh start because a recreation restored them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio365631_track_types,
					R.array.Audio365631_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			// An expansion in progress shows the spinner, or records the request until the menu
			// item exists.
			if (Audio365631_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while the activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadAd();

		// getRotation returns one of the Surface.ROTATION_ constants for the default display.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Runs before any toolbar swatch exists; onToolbarSwatchReady may call applyTheme again
		// with a real color.
		applyTheme(-1);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Request 50 returns from the system write-settings screen opened by requestWriteSettings. If
	 * writing is now allowed and a request is pending, the storage permission step follows;
	 * otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
						requestStorageAndSet(pendingRequestType, pendingTrackIndex);
					}
				} else {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the ringtone kinds requestStorageAndSet used as permission request
	 * codes; each maps to its RingtoneManager type.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// A denied or dismissed prompt can deliver an empty grant array, so length is
				// checked before reading the first result.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared after every result, the super branch included, and only after setRingtone has
		// read pendingTrackIndex.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Writes every track-info and menu flag that onCreate reads back; the keys must stay identical
	 * on both sides.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it shows; otherwise no offset
		// is stored and onCreate restores 0.
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate fetch progress; any other id
	 * goes to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;

		switch (id) {
			case 2: {
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dlg = new AlertDialog.Builder(this).
					setTitle(R.string.audio_context_menu_track_info).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						// OK and cancel both clear the flag, so a later save does not reopen the
						// dialog.
						public void onClick(DialogInterface dialogInterface, int i) {
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).
					create();
				break;
			}

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog interrupts the running metadata task and removes
				// the dialog, so the next showDialog(3) builds and prepares it afresh; with no
				// task the cancel does nothing more.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				dlg = progressDialog;
				break;
			}
		}

		if (dlg == null) {
			dlg = super.onCreateDialog(id);
		}

		return dlg;
	}

	/**
	 * Runs on every showDialog call: for 2 it writes the current fields into the views, for 3 it
	 * starts the metadata fetch, so showing dialog 3 is what launches the task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// After recreation the dialog can be restored while showingTrackInfo is false; the
				// views are then left as they are.
				if ((showingTrackInfo) && (trackInfoView != null)) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// A null or empty title shows the track_has_no_title placeholder instead
						// of a blank line.
						titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Each optional field shows its heading, divider and text together, or hides
					// all three when the value is null or empty; artist, album, year, stream
					// details and description follow the same pattern.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (contentView != null) {
							contentView.setText(trackInfoArtist);
							contentView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (contentView != null) contentView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (contentView != null) {
							contentView.setText(trackInfoAlbum);
							contentView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (contentView != null) contentView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (contentView != null) {
							contentView.setText(trackInfoYear);
							contentView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (contentView != null) contentView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (contentView != null) {
							contentView.setText(trackInfoShoutcast);
							contentView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (contentView != null) contentView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (contentView != null) {
							contentView.setText(trackInfoDescription);
							contentView.setVisibility(View.VISIBLE);
							final View scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after layout has measured the new
								// text; scrolling earlier would be clamped to the old content
								// height.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (contentView != null) contentView.setVisibility(View.GONE);
					}
				}
				break;

			// Live streams use ShoutcastMetadataTask; files use AssetInfoTask for bundled assets
			// and MetadataTask for remote URLs.
			case 3:
				AudioItem item = gettingTrackInfoItem;
				if (item != null) {
					if (item.source.isLive()) {
						TrackInfoCallback callback = new TrackInfoCallback() {
							public void metadataReceived(TrackMetadata metadata) {
								// A null or empty result marks the URL as bad so the next request
								// for it skips the network.
								if ((metadata == null) || (metadata == TrackMetadata.empty())) {
									lastBadHtml = item.url;
								}
								showTrackInfoDialog(item, metadata);
							}
						};

						// isDifferentFromLastBad also returns false for a null URL, which shows
						// the empty dialog straight away.
						if (isDifferentFromLastBad(item.url)) {
							gettingTrackInfoItem = item;
							ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
							trackInfoTask = task;
							task.execute(item.url);
						} else {
							showTrackInfoDialog(item, TrackMetadata.empty());
						}
					} else {
						boolean isLocalAsset = item.isAsset();

						TrackInfoCallback callback = new TrackInfoCallback() {
							public void metadataReceived(TrackMetadata metadata) {
								// Clears the task, removes the progress dialog and the pending
								// item before dialog 2 is shown, so a later save does not restart
								// the fetch.
								trackInfoTask = null;
								removeDialog(3);
								gettingTrackInfoItem = null;
								if ((metadata != null) && (metadata != TrackMetadata.empty()) && item.source.isLive()) {
									String line = System.getProperty("line.separator");

									if (metadata.getTitle().length() > 0) {
										trackInfoTitle = item.title + line + line + metadata.getTitle();
									} else {
										trackInfoTitle = item.title;
									}

									String statusString = metadata.online != 0 ?
											getString(R.string.metadata_status_online) :
											getString(R.string.metadata_status_offline);

									trackInfoShoutcast =
											statusString + line +
													getString(R.string.metadata_current_listeners,
															metadata.currentListeners, metadata.uniqueListeners) + line +
													getString(R.string.metadata_peak_listeners,
																	metadata.peakListeners) +
													line +
													getString(R.string.metadata_max_listeners,
																metadata.maxListeners) + line +
													getString(R.string.metadata_bitrate, metadata.bitrate);
								} else {
									trackInfoTitle = item.title;
									trackInfoShoutcast = "";
								}
								// A file's artist, album and year tags.
								trackInfoArtist = metadata != null ? metadata.artist : "";
								trackInfoAlbum = metadata != null ? metadata.album : "";
								trackInfoYear = metadata != null ? metadata.year : "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};

						if (isLocalAsset) {
							AssetInfoTask task = new AssetInfoTask(callback);

							trackInfoTask = task;

							try {
								String filename = item.url;
								// Asset paths are relative to the playlist folder when one is set.
								// For example, folder "a" and uri "b.mp3" open "a/b.mp3".
								// After a recreation the list may still be loading; its folder is
								// the one loadPlaylistFromManager gives it.
								String folder = playlist != null ? playlist.folder : "Audio365631/playlist_832398_720744_365631";
								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + filename;
								}
								// openFd throws an IOException when the asset is missing or stored
								// compressed in the package.
								AssetFileDescriptor afd = this.getAssets().openFd(filename);

								task.execute(afd);
							} catch (IOException e) {
								// On failure the fetch state is cleared and the dialog removal is
								// posted, so it happens after onPrepareDialog has returned.
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							MetadataTask task = new MetadataTask(callback);
							trackInfoTask = task;
							task.execute(item.url);
						}
					}
				} else {
					// No pending item, for example after a recreation whose fetch had already
					// ended: the progress dialog is removed on the next pass of the main loop.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * The share item is forced into the action bar or removed, and the refresh item is kept only
	 * for an expandable playlist.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Once the refresh item exists, a spinner requested earlier (refreshSpinning) is applied
		// to it.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinning) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The radio checks come from saved preferences, not from the playlist, so they are right even
	 * before a playlist exists.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem found = subMenu.findItem(id);
				if (found != null) {
					found.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int id;
				switch (mode) {
					case OFF: id = R.id.repeat_mode_off; break;
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
					default: id = R.id.repeat_mode_off; break;
				}

				MenuItem found = subMenu.findItem(id);
				if (found != null) found.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle choices leave handled false, so super also sees them; repeat choices count as
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			// With a loaded service track the text is "listening to <title>" plus its URL;
			// otherwise it comes from the playlist's current item; if still empty the app label is
			// used. Example: title "Song" with URL u gives listening_to("Song") + " " + u.
			case R.id.share: {
				String shareText = "";

				if ((audioService != null) && (audioService.hasTrack())) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
							(!title.equals(getString(R.string.no_track)))) {
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.url;
					}
				} else {
					// getNowPlayingText already wraps its result in listening_to, so no extra
					// prefix is added here.
					if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
						shareText = getNowPlayingText(this.playlist.getCurrentItem());
					}
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelRes));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
			}
			break;

			// Always answers with the no_current_track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();

				handled = true;
			}
			break;

			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;

			// Stores the scroll position and playback state first, then asks the manager to
			// rebuild the list from resources.
			case R.id.refresh:
				savePlaybackState();

				loadPlaylistFromManager();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			handled = false;
		}

		return handled;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), plus the playback state
	 * name and current index when a playlist exists, in the activity's own preferences; commit
	 * writes synchronously. refreshPlaylistView reads "listIndex" back to scroll.
	 */
	private void savePlaybackState() {
		if (this.layoutManager == null) return;

		int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.playbackState.name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saving here keeps the scroll position even if the process dies after the activity leaves the
	 * screen.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * True only with a bound service whose playlist is the same as ours; transport buttons,
	 * broadcasts and the seek bar use it to ignore other playlists.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) &&
				(playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Assumes telephony when no TelephonyManager is available; devices without a phone radio
	 * report PHONE_TYPE_NONE, which hides the ringtone option and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;

		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasTelephony;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only the expandable layout refreshes its ad when the user comes back to the activity.
		if (playlistExpandable) {
			AdManager.refreshAd();
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the player, registers the receivers, then draws the idle player state until the
	 * connection callback redraws it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Both flags must be false, so a bind already in flight is not repeated.
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;

			Intent serviceIntent = new Intent("com.mivorio.dev720744.app832398.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev720744.app832398.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; serviceBound is set
			// later, in onServiceConnected.
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start. onStop unregisters it and nulls it, so the
		// next onStart registers it again. The playlist manager's stays until onDestroy, so a list
		// loaded while the screen is stopped still arrives.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev720744.app832398.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev720744.app832398.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev720744.app832398.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev720744.app832398.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev720744.app832398.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev720744.app832398.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev720744.app832398.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.mivorio.dev720744.app832398.Audio365631.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev720744.app832398.Audio365631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev720744.app832398.Audio365631.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev720744.app832398.Audio365631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev720744.app832398.Audio365631.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Shows the no-track state, since audioService is usually still null at this point;
		// onServiceConnected calls it again.
		updatePlayerUi();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdManager.loadAd();
	}

	/**
	 * Saves an expandable playlist unless a save is running, cancels cache syncing, unbinds the
	 * player and unregisters the two start-scoped receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio365631_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind still in flight; both flags are reset so the next onStart
		// binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Dropping the cached views makes the next lookup fetch them again, and a null titleView
		// lets updatePlayerUi rewrite the title.
		titleView = null;
		seekBar = null;

		// Also clears refreshSpinning, so a stopped activity does not replay an old spinner.
		hideRefreshSpinner();
	}

	/**
	 * Cancels a pending metadata fetch, drops the service reference and unregisters the playlist
	 * receiver that onStop left in place.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		super.onDestroy();
	}

	/**
	 * The local list is reshuffled and redrawn when shuffle turns on; the service's list is
	 * shuffled separately only when its content differs from ours, so a shared or identical list
	 * is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		Playlist pl = null;

		if (audioService != null) {
			pl = audioService.getPlaylist();
		}

		if (pl != null) {
			pl.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || (!pl.hasSameContent(playlist))) {
					pl.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Stored under "PLAYLIST_MODE", which getSavedShuffleMode and onPrepareOptionsMenu read
		// back.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu choices pass null and stay silent; the indicator button passes a message and gets a
		// toast.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Pushes the mode to the service and the local list, updates the indicator and stores it under
	 * "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so only newer
	 * versions need Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Stores the pending request, then asks for confirmation; OK opens the system write-settings
	 * page for this package with request 50, and the answer returns in onActivityResult.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRequestType = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse(
								"package:com.mivorio.dev720744.app832398"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Negative, cancel and any other button drop the pending request, so a
						// later settings result does nothing.
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * The request code doubles as the ringtone kind and as the permission request code, so
	 * onRequestPermissionsResult can map the answer back. With storage already granted the
	 * ringtone is set at once.
	 */
	private void requestStorageAndSet(int requestCode, int trackIndex) {
		pendingRequestType = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// When Android advises showing a rationale, the user sees an explanation first and the
			// prompt only after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio365631.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1: {
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// Cleared here because no permission callback will follow this synchronous path.
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).
				setPositiveButton(android.R.string.ok, clickListener).
				setNegativeButton(android.R.string.cancel, clickListener).
				setOnCancelListener(cancelListener).
				create().show();
	}

	/**
	 * Checks in order: storage mounted, playlist present, index valid, track not live, and a phone
	 * radio when a ringtone is asked for. message stays 0 only when the service was started.
	 * Example: a live stream with TYPE_ALARM gives unable_to_set_live_stream formatted with the
	 * alarm_sound name.
	 */
	private void setRingtone(int index, int type) {
		int message = 0;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (!item.source.isLive()) {
						if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
							message = R.string.unable_to_set_ringtone_on_wifi;
						} else {
							// SetRingtoneService receives the item, the playlist folder and the
							// ringtone type; its result comes back through SetRingtoneReceiver.
							Intent intent = new Intent(this,
								SetRingtoneService.class);

							intent.putExtra("com.mivorio.dev720744.app832398.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev720744.app832398.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							intent.putExtra("com.mivorio.dev720744.app832398.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
					} else {
						// Live stream. Can't set as ringtone
						message = R.string.unable_to_set_live_stream;
					}
				} else {
					message = R.string.error_could_not_get_selected_item;
				}
			} else {
				message = R.string.error_no_playlist;
			}
		} else {
			// No external storage
			message = R.string.unable_to_set_no_external_storage;
		}

		// The storage and live-stream messages take the ringtone type name as a format argument;
		// the others are plain.
		if (message != 0) {
			if (message == R.string.unable_to_set_no_external_storage) {
				Toast.makeText(this,
					getString(message, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			} else if (message == R.string.unable_to_set_live_stream) {
				Toast.makeText(this,
					getString(message, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Publishes a fresh list with the saved modes through the manager's static slot before
	 * starting EXPAND, passes the four resource array ids and asks for a save afterwards.
	 * PLAYLIST_EXPANDED hides the spinner again.
	 */
	private void loadPlaylistFromManager() {
		Intent serviceIntent = new Intent("com.mivorio.dev720744.app832398.Audio365631.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio365631_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.storagePath = "Audio365631/playlist_832398_720744_365631";

		builder.source = Playlist.PlaylistSource.AUTOMATIC;

		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();

		builder.ownerClassName = getClass().getName();

		Audio365631_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio365631_track_files);
		serviceIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio365631_track_titles);
		serviceIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio365631_track_descriptions);
		serviceIntent.putExtra(
			"com.mivorio.dev720744.app832398.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio365631_track_types);
		serviceIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME",
			"Audio365631_playlist.json");

		serviceIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		showRefreshSpinner();
	}

	/**
	 * OFF shows the plain icon in the tint color, ONE_TRACK the repeat-one icon in the accent
	 * color, ALL_TRACKS the plain icon in the accent color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView v = (ImageView)findViewById(R.id.indicator_repeat);

		if (v != null) {
			int resId = -1;
			int color = -1;

			switch (repeatMode) {
				case OFF:
					resId = R.drawable.ic_repeat_black_24dp;
					color = tintColor;
					break;

				case ONE_TRACK:
					resId = R.drawable.ic_repeat_one_black_24dp;
					color = accentColor;
					break;

				case ALL_TRACKS:
					resId = R.drawable.ic_repeat_black_24dp;
					color = accentColor;
					v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;

				default:
					resId = R.drawable.ic_repeat_black_24dp;
					color = tintColor;
					break;
			}

			if (resId != -1) {
				v.setImageDrawable(getResources().getDrawable(resId));
				v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		int color = -1;

		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;

				// Shuffle on keeps the current drawable and only recolors it with the accent.
				case SHUFFLE:
					color = accentColor;
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int res = -1;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: res = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: res = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: res = R.string.alarm_sound; break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(res);
	}

	/**
	 * The manager saves whatever sits in its static slot, so the current list is published before
	 * SAVE is started.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev720744.app832398.Audio365631.PlaylistManager.action.SAVE", null,
				this, Audio365631_PlaylistManager.class);

		serviceIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME",
			"Audio365631_playlist.json");

		Audio365631_PlaylistManager.setCurrentPlaylist(playlist);

		startService(serviceIntent);
	}

	/**
	 * Play hands our list to the service and starts at the list's current index; previous and next
	 * go through the service only when it plays this list, otherwise they move the local cursor
	 * and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;

		if (view.getId() == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(this.playlist);
				audioService.startIndex = 0;

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());

				// Without a playlist the service is told to start at index 0.
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				serviceIntent.putExtra("com.mivorio.dev720744.app832398.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.mivorio.dev720744.app832398.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (view.getId() == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (view.getId() == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (view.getId() == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
					this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
		} else if (view.getId() == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null,
					this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
		} else if (view.getId() == R.id.indicator_shuffle) {
			// Toggles from the saved mode, not from the playlist, so the button works before a
			// playlist exists.
			Playlist.ShuffleMode mode = getSavedShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (view.getId() == R.id.indicator_repeat) {
			// Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
			// with a toast for each step.
			Playlist.RepeatMode mode = getSavedRepeatMode();

			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * The views are looked up lazily and cached; a missing view makes the call a no-op.
	 */
	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * statusText is updated even when the title view is missing, so the text survives into the
	 * saved state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id selects the action and the item id carries the playlist row index, as set up in
	 * onCreateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == -1) {
			return super.onContextItemSelected(item);
		}

		boolean handled = true;
		Intent serviceIntent = null;
		boolean refresh = false;

		switch (item.getGroupId()) {
			case 1: { // Set ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(1, item.getItemId());
					} else {
						requestWriteSettings(1, item.getItemId());
					}
				}
				break;
			}

			case 2: // Set notification sound
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(2, item.getItemId());
					} else {
						requestWriteSettings(2, item.getItemId());
					}
				}
				break;

			case 3: // Set alarm sound
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(3, item.getItemId());
					} else {
						requestWriteSettings(3, item.getItemId());
					}
				}
				break;

			case 4: // Share
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem aItem = playlist.getItem(item.getItemId());
						if (aItem != null) {
							String shareText = getNowPlayingText(aItem);

							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
									AppInfo.getLabel(this, appLabelRes));
							}

							serviceIntent = new Intent(android.content.Intent.ACTION_SEND);
							serviceIntent.setType("text/plain");
							serviceIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (serviceIntent != null) {
						startActivity(serviceIntent);
					}
				}
				break;

			case 6: // Track info
				if (playlist != null) {
					AudioItem aItem = playlist.getItem(item.getItemId());
					if (aItem != null) {
						aItem.source.isLive();
						this.gettingTrackInfoItem = aItem;
						// Showing dialog 3 runs onPrepareDialog, which starts the fetch for
						// gettingTrackInfoItem.
						showDialog(3);
					}
				}
				break;

			// Builds a PLAY intent for the row plus a nested LOAD intent so the service can reload
			// the playlist, wraps them as pending intents and asks the cache to download and then
			// fire playback. Only cacheable, non-live tracks qualify.
			case 11: { // Download & play
				if (playlist != null) {
					AudioItem aItem = playlist.getItem(item.getItemId());
					if ((aItem != null) && (aItem.isCacheable()) && (!aItem.source.isLive())) {
						// Fresh request codes keep each pending intent distinct; with flags 0 a
						// matching earlier PendingIntent would be returned with its old extras.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String title = aItem.title;

						Intent playIntent = new Intent("com.mivorio.dev720744.app832398.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev720744.app832398.extra.TRACK_INDEX", item.getItemId());
						playIntent.putExtra("com.mivorio.dev720744.app832398.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev720744.app832398.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev720744.app832398.extra.PLAYLIST_MANAGER_PREFIX",
								Audio365631_PlaylistManager.getActionPrefix());
						if ((title != null) && (!title.isEmpty())) {
							playIntent.putExtra("com.mivorio.dev720744.app832398.extra.TITLE", title);
						}
						Intent loadIntent = Audio365631_PlaylistManager.createLoadIntent(this,
								"Audio365631_playlist.json");
						playIntent.putExtra("com.mivorio.dev720744.app832398.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pendingPlayIntent != null) {
							// The bound cache service gets the pending intent directly; otherwise
							// a DOWNLOAD start intent carries it with AUTOPLAY set.
							if (audioCacheService != null) {
								audioCacheService.download(aItem.url, false, true, pendingPlayIntent);
							} else {
								Intent i = new Intent(
										"com.mivorio.dev720744.app832398.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev720744.app832398.extra.FROM_URI", aItem.url);
								i.putExtra("com.mivorio.dev720744.app832398.extra.AUTOPLAY", true);
								i.putExtra("com.mivorio.dev720744.app832398.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(i);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			}

			// Same eligibility as download-and-play but with no autoplay; falls back to a start
			// intent when no cache service reference is held.
			case 12: // Download
				if (playlist != null) {
					AudioItem aItem = playlist.getItem(item.getItemId());
					if ((aItem != null) && (aItem.isCacheable()) && (!aItem.source.isLive())) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(aItem.url);
						} else {
							Intent i = new Intent(
									"com.mivorio.dev720744.app832398.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev720744.app832398.extra.FROM_URI", aItem.url);
							i.putExtra("com.mivorio.dev720744.app832398.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				break;

			// Cancelling needs the service reference; without it the choice does nothing.
			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem aItem = playlist.getItem(item.getItemId());
					if (aItem != null) {
						audioCacheService.cancelDownload(aItem.url);
					}
				}
				break;

			case 14: // Play
			case 15:
				playTrack(item.getItemId());

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:// Pause
				if (audioService != null) {
					boolean isCurrentTrack = false;

					if (playlist != null) {
						isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())) &&
								(playlist.isCurrentIndex(item.getItemId()));
					}

					// Only the row that is the current track of the playing list is paused or
					// stopped; any other row is ignored.
					if (isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						serviceIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;

			case 17: // Stop
				if (audioService != null) {
					boolean isCurrentTrack = false;

					if (playlist != null) {
						isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())) &&
								(playlist.isCurrentIndex(item.getItemId()));
					}

					if (isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						serviceIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;

			// The current playing track seeks to 0 and its cached progress is reset; another row
			// only has its cached progress reset, which needs the cache service.
			case 18: // Reset playback position to the start
				if ((audioService != null) && (playlist != null)) {
					boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())) &&
							(playlist.isCurrentIndex(item.getItemId()));

					if (isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUrl(item.getItemId()), 0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getUrl(item.getItemId()), 0);
						refresh = true;
					}
				}
				break;

			case 19: // Remove from cache
				if (playlist != null) {
					AudioItem aItem = playlist.getItem(item.getItemId());
					if (aItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(aItem.url);
						} else {
							Intent i = new Intent("com.mivorio.dev720744.app832398.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev720744.app832398.extra.FROM_URI", aItem.url);
							startService(i);
						}
					}
				}
				break;

			default:
				handled = super.onContextItemSelected(item);
				break;
		}

		// Redraws the rows after a progress reset so the new position shows.
		if (handled && refresh) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		return handled;
	}

	/**
	 * Each entry uses its group id as the action and the row index as the item id, which
	 * onContextItemSelected reads back.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int selectedItem) {
		if (playlist == null)  return;

		if (playlist.isValidIndex(selectedItem)) {
			AudioItem item = playlist.getItem(selectedItem);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);

				contextMenu.add(6, selectedItem, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs telephony as well, matching the check setRingtone makes.
			if ((ringtoneEnabled) && (hasTelephony())) {
				contextMenu.add(1, selectedItem, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled) {
				contextMenu.add(2, selectedItem, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled) {
				contextMenu.add(3, selectedItem, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				contextMenu.add(4, selectedItem, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A null URL counts as already bad, so no fetch is attempted for it.
	 */
	private boolean isDifferentFromLastBad(String url) {
		if (url == null) return false;

		return !url.equals(lastBadHtml);
	}

	/**
	 * The cache service maps a cache path to a file path; without it, or for a null or empty path,
	 * the file is treated as absent.
	 */
	private boolean cacheFileExists(String path) {
		return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
				new File(audioCacheService.filePathFor(path)).exists();
	}

	/**
	 * Clears the fetch state, then on the main thread removes the progress dialog, fills the
	 * fields from stream metadata and shows dialog 2. Artist, album and year are always emptied,
	 * since stream metadata does not fill them here.
	 */
	void showTrackInfoDialog(AudioItem item, TrackMetadata metadata) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					String trackInfoTitle = "";
					String trackInfoArtist = "";
					String trackInfoAlbum = "";
					String trackInfoYear = "";
					String trackInfoShoutcast = "";

					// Null or empty metadata leaves only the item title; otherwise the stream
					// title goes two line separators below it.
					if ((metadata == null) || (metadata == TrackMetadata.empty())) {
						trackInfoTitle = item.title;
					} else {
						String newLine = System.getProperty("line.separator");
						if (metadata.getTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + metadata.getTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Five lines joined by the platform separator: online status, current and
						// unique listeners, peak, maximum and bitrate, each formatted from its
						// string resource.
						trackInfoShoutcast =
							(metadata.online != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline))
								+ newLine +
								getString(R.string.metadata_current_listeners,
									metadata.currentListeners, metadata.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners,
									metadata.peakListeners) +
								newLine +
								getString(R.string.metadata_max_listeners,
									metadata.maxListeners) + newLine +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					// Written to the outer fields, which the locals shadow, so onPrepareDialog and
					// onSaveInstanceState see them.
					Audio365631.this.trackInfoTitle = trackInfoTitle;
					Audio365631.this.trackInfoAlbum = trackInfoAlbum;
					Audio365631.this.trackInfoArtist = trackInfoArtist;
					Audio365631.this.trackInfoYear = trackInfoYear;
					Audio365631.this.trackInfoShoutcast = trackInfoShoutcast;
					Audio365631.this.trackInfoDescription = item.description;
					Audio365631.this.trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					isDifferentFromLastBad(item.url);
				}
			});
		}
	}

	/**
	 * Ends the fetch: no task and no pending item are left for a later save to restore.
	 */
	void resetTrackInfoState() {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	/**
	 * Brings dialog 2 up to date with the fields while it is up: showing it again runs
	 * onPrepareDialog, which writes them into its views.
	 */
	static void updateTrackInfo(Audio365631 owner) {
		if (owner.showingTrackInfo) {
			owner.showDialog(2);
		}
	}

	/**
	 * Dialog 2 opens scrolled to the top.
	 */
	static void resetTrackInfoDialog(Audio365631 owner) {
		owner.trackInfoScrollY = 0;
	}

	/**
	 * Moves the local cursor, reads the row's item from the adapter, hands our list to the service
	 * and sends PLAY with the index; with no adapter item or no service nothing is sent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(this.playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());

			intent.putExtra("com.mivorio.dev720744.app832398.extra.TRACK_INDEX", index);

			startService(intent);

			// Forces updatePlayerUi to look the title view up again and rewrite the title.
			titleView = null;

			// The play intent itself is used to bind when no connection exists; otherwise the UI
			// is refreshed now.
			if (!serviceBound) {
				serviceBinding = true;

				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	// Carries the service's current track over to a newly loaded playlist and hands it to the service.
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// Playlist.ensureLoaded() runs before the comparison on every sync where the service
				// holds a playlist.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int ndx = servicePlaylist.getCurrentIndex();
					// When the service's index is -1 or no longer points at its current item, the
					// current item is looked up in the new list, first as the same item and then
					// by URL. Example: the playing URL u sat at index 4 and appears at index 6 in
					// the new list, so the new list's current index becomes 6.
					if ((ndx == -1) || (!AudioItem.areSame(servicePlaylist.getItem(ndx), audioService.getCurrentItem()))) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							ndx = newPlaylist.indexOf(item);
							if (ndx == -1) {
								ndx = newPlaylist.indexOfUri(item.url);
							}
						} else {
							ndx = -1;
						}
					}
					if (newPlaylist.isValidIndex(ndx)) {
						newPlaylist.setCurrentIndex(ndx);
					}
				}
				// The new list takes over the service's playback state, so the row icons show the
				// right state.
				newPlaylist.playbackState = audioService.getState();
			}

			// The service receives the new list from the start index 0 even when it held none
			// before.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * On connect it stores the service, redraws the player, starts blinking when our list is
	 * paused, then reconciles playlists and handles any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;

			AudioService audioService = (AudioService)binder.serviceRef.get();

			Audio365631.this.audioService = audioService;
			serviceBound = true;

			updatePlayerUi();

			if (audioService != null) {
				if ((isPlayingCurrentPlaylist()) &&
					(audioService.getState() == AudioService.PlaybackState.Paused)) {
					if (progressBlinker != null) {
						progressBlinker.start();
					}
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist pl = audioService.getPlaylist();
				// An empty service receives our list; when it already holds the same playlist, we
				// adopt its object so both sides share one instance and the adapter follows it.
				if ((pl == null) || (pl.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSamePlaylist(pl)) {
						playlist = pl;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(pl);
						}
					}
				}

				// A pending autoplay takes priority over needsRefresh, and both are consumed here.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					needsRefresh = false;
				} else if (needsRefresh) {
					playTrack(0);
					needsRefresh = false;
				}
			}

			// Indicators come from saved preferences, so they match the options-menu checks.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;

			AudioCacheService audioCacheService = (AudioCacheService)binder.serviceRef.get();

			Audio365631.this.audioCacheService = audioCacheService;
			cacheServiceBound = true;
			// Switches the service to the shared cache file first, then merges this activity's own
			// cache file into it.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio365631_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Drops the cache helper along with the connection.
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	/**
	 * The pause button shows only while the service plays this list; exactly one of the two
	 * buttons is visible whenever both exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = false;

		if (playing) {
			if (isPlayingCurrentPlaylist()) {
				showPause = true;
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks the seek bar up again on each call; an idle or foreign service resets everything to
	 * the no-track state, otherwise position, duration and title are read from the service.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is overwritten only when the view was dropped or still shows
					// nothing or no_track, so a newer broadcast text is not replaced.
					if ((titleView == null) || (statusText == null) ||
							(statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String timeText = "";
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTime(timeText);

					int duration = audioService.getDuration();
					if (duration != -1) {
						timeText = TimeFormatter.format(duration);
					} else {
						timeText = "0:00";
					}
					setTotalTime(timeText);

					// Starts the once-a-second position updater only while the service is actually
					// playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on each call; user drags seek only when this list is
				// playing, but the elapsed label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Needs the time view to exist; the label is left visible so a stop during the off phase does
	 * not hide it.
	 */
	private void stopBlinking() {
		if ((progressBlinker != null) && (currentTimeView != null)) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns "audio_event" from the lowercased type.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds "Title (Artist, Album, Year)" with any missing parts left out. For example, title
	 * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", and a web link appends " "
	 * plus its URI. Without a title the URI stands alone. A non-empty result is wrapped in the
	 * listening_to string; an empty one stays empty, so the caller falls back to the app label.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			String track = item.title;

			if ((track != null) && (track.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// Non-short-circuit OR is fine here since all three operands are plain booleans.
				if (hasArtist | hasAlbum | hasYear) {
					track += " (";

					if (hasArtist) {
						track += artist;
						if (hasAlbum) {
							track += ", " + album;
						}
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasAlbum) {
						track += album;
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasYear) {
						track += year;
					}

					track += ")";
				}

				// Example: title "Song" with no tags and URL u gives "Song u" before wrapping.
				if (item.hasUrl()) {
					if (track.length() > 0) {
						track += " ";
					}

					track += item.url;
				}

				nowPlayingText = track;
			} else {
				String url = item.url;
				if ((url != null) && (url.length() > 0)) {
					nowPlayingText = item.url;
				}
			}
		}

		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Every broadcast is ignored unless the service plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) return;

			if ("com.mivorio.dev720744.app832398.broadcast.STATE_CHANGED".equals(action)) {
				String stateName =
						intent.getStringExtra("com.mivorio.dev720744.app832398.extra.STATE");
				intent.getIntExtra("com.mivorio.dev720744.app832398.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant; valueOf
				// throws for null or any other string.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// Preparing takes the service's title, shows the pause button ahead of
					// playback and zeroes the position.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// The title is cleared unless it already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) &&
							(!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;

					// Paused starts the blinker, which flashes the elapsed time until another
					// state stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;

					default:
						break;
				}

				// Every state change redraws the rows so their play-state marks follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev720744.app832398.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position =
							intent.getIntExtra("com.mivorio.dev720744.app832398.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev720744.app832398.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText =
						intent.getStringExtra("com.mivorio.dev720744.app832398.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a non-empty one while the service is stopped
				// blanks the title unless it already shows no_track.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if ((audioService != null) &&
							(audioService.getState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) &&
							(!statusText.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev720744.app832398.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev720744.app832398.broadcast.ERROR".equals(action)) {
				// Service errors replace the track title with their message.
				String message = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for RINGTONE_SET and ERROR, and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev720744.app832398.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev720744.app832398.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Computed before the playlist field is replaced: true when the service has no list or
			// one the same as the old local list.
			boolean isPlayingCurrentPlaylist =
					(audioService != null) &&
							((audioService.getPlaylist() == null) ||
									(audioService.getPlaylist().isSamePlaylist(playlist)));

			// Read once so the incoming list takes the persisted modes, not whatever the manager
			// stored.
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

			if ("com.mivorio.dev720744.app832398.Audio365631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Takes the manager's list, keeps the service's current track, redraws, saves it
				// back, hands it to the service if the service was on our list, then refreshes the
				// player and restarts blinking when paused.
				Playlist pl = Audio365631_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					savePlaylist();
					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();

					if ((audioService != null) && (isPlayingCurrentPlaylist())) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev720744.app832398.Audio365631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved file could not be used, so the list is rebuilt from resources.
				loadPlaylistFromManager();
			} else if ("com.mivorio.dev720744.app832398.Audio365631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as a load but without saving, since loadPlaylistFromManager asked the
				// manager to save after expanding.
				Playlist pl = Audio365631_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when no list came back.
				hideRefreshSpinner();
			} else if ("com.mivorio.dev720744.app832398.Audio365631.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev720744.app832398.Audio365631.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName =
					intent.getStringExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// needs action, which is to stop the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Parent activity class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Creates the adapter once and later only swaps its list, scrolls to the saved "listIndex",
	 * then handles a pending autoplay or refresh.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio365631));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingCurrentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());

				// Autoplay starts only when the service is stopped, or paused on another playlist.
				// Example: autoPlayTrack 2 while paused on another list plays row 2; while
				// playing, nothing starts but the request is still consumed.
				if ((audioService.isStopped()) ||
						((audioService.isPaused()) && (!isPlayingCurrentPlaylist))) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (needsRefresh) {
				boolean isPlayingCurrentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());

				if ((audioService.isStopped()) ||
						((audioService.isPaused()) && (!isPlayingCurrentPlaylist))) {
					playTrack(0);
				}
			} else {
				// Neither request pending, so needsRefresh is left untouched.
				return;
			}

			needsRefresh = false;
		}
	}

	/**
	 * Mode keys live in this named file shared by every instance, while the scroll and playback
	 * keys go to the per-activity file from getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev720744.app832398.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * Defaults to OFF when nothing is stored; the stored name is parsed with valueOf, and the
	 * fallbacks to playlist, service and OFF apply only when no preferences object comes back.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode returnValue = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			returnValue = Playlist.RepeatMode.valueOf(modeName);
		}

		if (returnValue == null) {
			if (playlist != null) {
				returnValue = playlist.repeatMode;
			} else if (audioService != null) {
				returnValue = audioService.getRepeatMode();
			} else {
				returnValue = Playlist.RepeatMode.OFF;
			}
		}

		return returnValue;
	}

	/**
	 * Same scheme as getSavedRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode returnValue = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			returnValue = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (returnValue == null) {
			if (playlist != null) {
				returnValue = playlist.shuffleMode;
			} else if (audioService != null) {
				returnValue = audioService.getShuffleMode();
			} else {
				returnValue = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return returnValue;
	}

	/**
	 * One Toast is reused, so quick successive messages replace each other instead of queueing.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);

				toast.show();
			}
		}
	}

	/**
	 * With the refresh item present its action view becomes a progress spinner and the flag is
	 * cleared; otherwise the flag records the request for onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		boolean startSpinner = true;

		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startSpinner = false;
		}

		refreshSpinning = startSpinner;
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		refreshSpinning = false;
	}

	// Reconciles the cache service's per-track state with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Runs on a worker thread and walks the playlist until it ends or the task is cancelled.
		 * With a player bound, it also starts queued downloads, stops stale playing marks and
		 * writes the current track's live state; without one it only checks cached files. It
		 * returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if ((playlist != null) && (audioCacheService != null)) {
				// Cache and auto-download settings are read once per run, so a change during the
				// run takes effect on the next one.
				boolean cacheReadable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Tracks from another playlist are compared with the empty item, so none of
					// them counts as the current track.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String uri = track.url;
							boolean isCurrentTrack = track.matches(currentItem);
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// Pinned entries are marked missing when the cache is disabled or
								// the file is gone; unpinned downloaded entries are confirmed or
								// reset to NONE.
								if (cacheItem.pinned) {
									if (!(cacheReadable && cacheFileExists(cacheItem.path))) {
										audioCacheService.setFileExists(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheReadable && cacheFileExists(cacheItem.path)) {
										audioCacheService.setFileExists(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when auto download is on
								// and the track is cacheable and not live; stale PLAYING or
								// STREAMING marks on other tracks become STOPPED.
								if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
									if (track.isCacheable() && (!track.source.isLive())) {
										audioCacheService.startDownload(track.url);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
										&& ((!isCurrentPlaylist) || (!isCurrentTrack))) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track takes STREAMING or PLAYING while the service
							// plays, PAUSED when paused; in any other state the loop moves on
							// without writing.
							if (isCurrentPlaylist && isCurrentTrack) {
								CacheItem.CacheState newState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								audioCacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					int count = playlist.size();
					changed = false;
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String uri = track.url;
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (cacheReadable && cacheFileExists(cacheItem.path)) {
										continue;
									}
									audioCacheService.setFileExists(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheReadable && cacheFileExists(cacheItem.path)) {
										audioCacheService.setFileExists(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			// Boxed because the raw AsyncTask passes results as Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the rows only when the run finished uncancelled, changed something, and the list
		 * view still exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if ((!isCancelled()) && changed && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
