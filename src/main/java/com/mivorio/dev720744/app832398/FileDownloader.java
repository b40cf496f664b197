/*
 * Runs queued download requests one at a time on an IntentService worker thread and reports each
 * stage through local broadcasts: downloading, progress, complete, error or cancelled.
 * onHandleIntent reads the request extras, and downloadFile resolves the target file, holds a
 * Wi-Fi lock and hands the transfer to Downloader with a ProgressCallback; the outcome is then
 * broadcast. Cancel requests are matched on the main thread in onStartCommand against the running
 * job's fromUri and timestamp. A match sets the volatile cancelled flags that the worker and the
 * callback read.
 */
package com.mivorio.dev720744.app832398;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	//region Notification broadcast
	private volatile String fromUri;
	/**
	 * fromUri and timestamp describe the current job; the worker writes them and onStartCommand
	 * reads them on the main thread to match cancels.
	 */
	private volatile long timestamp;

	/**
	 * Set in onCreate, so it is ready before any intent is handled.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * The original request's extras are copied first, then FROM_URI is written over them.
	 */
	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOAD_CANCELLED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent);
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOAD_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent);
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	//endregion

	//region Downloading
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Set from the main thread by a cancel request or onDestroy, and read by the worker thread
	 * after the download returns. Each job clears it, so a cancel stops only the running one.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each download and kept after it ends, so a cancel arriving on the main thread
	 * can reach the running transfer.
	 */
	volatile ProgressCallback progressCallback;

	@Override
	public void onDestroy() {
		// Stops an in-flight transfer when the service is torn down, not only the job's final
		// report.
		cancelled = true;
		if (progressCallback != null) {
			progressCallback.cancelled = true;
		}

		super.onDestroy();
	}

	/**
	 * Returns the written or already-existing file, or null after an IOException, which has by
	 * then been broadcast as an error. IllegalArgumentException from filename guessing is not
	 * caught here.
	 */
	private File downloadFile(String fromUri, String toLocalPath, String acceptHeader, Collection<String> mimeTypesToReject, boolean overwrite, Intent originalIntent) {
		if (fromUri == null || toLocalPath == null) {
			return null;
		}

		File localFile = new File(toLocalPath);

		// A directory target gets a file name guessed from the URI, e.g. a path ending in a.zip
		// becomes dir/a.zip.
		if (localFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			localFile = new File(localFile, filename);
		}

		// With overwrite off, an existing file counts as done and nothing is fetched.
		if (!overwrite && localFile.exists()) {
			return localFile;
		}

		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees the lock however
				// acquire went.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e) {
					// The download proceeds without the lock when acquiring it is unsupported.
					e.printStackTrace();
				}
			}

			String toLocalFilePath = localFile.getAbsolutePath();

			{
				Intent intent = new Intent();
				intent.setAction(ACTION_DOWNLOADING_BROADCAST);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					intent.putExtras(originalIntent.getExtras());
				}
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, toLocalFilePath);
				broadcastManager.sendBroadcast(intent);
			}

			// The request is copied into the callback, so its extras ride along on every progress
			// broadcast.
			progressCallback = new ProgressCallback(fromUri, new Intent(originalIntent));
			Downloader.download(fromUri, localFile, acceptHeader, mimeTypesToReject, progressCallback);

		}
		catch (IOException exception) {
			// Only IOException becomes an error broadcast; other exceptions leave the method after
			// the lock is released.
			exception.printStackTrace();

			broadcastError(fromUri, exception.getMessage(), originalIntent);

			return null;
		}
		finally {
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return localFile;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was acted on in onStartCommand; it is no download.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// Clears a cancel left over from an earlier job.
		cancelled = false;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

		String toLocalPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> mimeTypesToReject = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// downloadFile would just return null here, so the error is broadcast at this level.
		if (fromUri == null || toLocalPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File file = downloadFile(fromUri, toLocalPath, acceptHeader, mimeTypesToReject, overwrite, intent);

		// Cancellation is checked first, so a cancelled job reports cancelled even when a file
		// came back. A null file that is not cancelled already produced an error broadcast.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
		}
		else if (file != null) {
			{
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_DOWNLOAD_COMPLETE_BROADCAST);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					broadcast.putExtras(intent.getExtras());
				}
				broadcast.putExtra(EXTRA_FROM_URI, fromUri);
				broadcast.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
				broadcastManager.sendBroadcast(broadcast);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check to see if the download has been cancelled
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String iFromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long iTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

				boolean timestampOk = iTimestamp == 0 || timestamp == 0 || iTimestamp >= timestamp;
				if (iFromUri == null || (iFromUri.length() > 0 && iFromUri.equals(fromUri) && timestampOk)) {
					cancelled = true;
					if (progressCallback != null) {
						progressCallback.cancelled = true;
					}
				}
			}
		}

		// Every intent, cancels included, is queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Relays Downloader progress as broadcasts and carries the per-job cancel flag back to it.
	 */
	private final class ProgressCallback implements Downloader.DownloadCallback {
		private String fromUri;
		private Intent originalIntent;

		volatile boolean cancelled;

		private long totalBytes;

		ProgressCallback(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize() {
			// Returns 5% of the total, but never less than 2097152: a total of 100,000,000 gives
			// 5,000,000, and 10,000,000 gives 500,000, raised to 2,097,152. An unknown total of 0
			// yields the minimum.
			return Math.max((int) (totalBytes * .05), 2097152);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long bytesCopied) {
			// Progress broadcasts stop once cancelled.
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction(ACTION_DOWNLOAD_PROGRESS_BROADCAST);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					intent.putExtras(originalIntent.getExtras());
				}
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_PROGRESS_BYTES, bytesCopied);
				intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(intent);
			}

			// True tells Downloader the job was cancelled.
			return cancelled;
		}
	}
	//endregion

	//region Intent consts
	private static final String ACTION_DOWNLOADING_BROADCAST = "com.mivorio.dev720744.app832398.FileDownloader.broadcast.DOWNLOADING";
	private static final String ACTION_DOWNLOAD_PROGRESS_BROADCAST = "com.mivorio.dev720744.app832398.FileDownloader.broadcast.PROGRESS";
	private static final String ACTION_DOWNLOAD_COMPLETE_BROADCAST = "com.mivorio.dev720744.app832398.FileDownloader.broadcast.DOWNLOADED";
	private static final String ACTION_DOWNLOAD_ERROR_BROADCAST = "com.mivorio.dev720744.app832398.FileDownloader.broadcast.ERROR";
	private static final String ACTION_DOWNLOAD_CANCELLED_BROADCAST = "com.mivorio.dev720744.app832398.FileDownloader.broadcast.CANCELLED";

	/**
	 * Handled in onStartCommand and skipped in onHandleIntent.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev720744.app832398.FileDownloader.action.CANCEL";

	/**
	 * Broadcasts carry the request's own extras plus these keys, which overwrite any copies from
	 * the request.
	 */
	private static final String EXTRA_FROM_URI = "com.mivorio.dev720744.app832398.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.mivorio.dev720744.app832398.extra.TO_PATH";
	private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev720744.app832398.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev720744.app832398.extra.TOTAL_BYTES";
	private static final String EXTRA_TIMESTAMP = "com.mivorio.dev720744.app832398.extra.TIMESTAMP";
	private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev720744.app832398.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev720744.app832398.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.mivorio.dev720744.app832398.extra.OVERWRITE";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev720744.app832398.extra.ERROR_MESSAGE";
	//endregion

}
