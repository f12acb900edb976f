/*
 * Downloads a URL into a file on the IntentService worker thread and reports each stage through
 * LocalBroadcastManager as DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. Each broadcast
 * carries the request's extras plus FROM_URI. onStartCommand runs before queuing and handles
 * CANCEL intents by comparing them with the volatile fromUri and timestamp fields that
 * onHandleIntent writes. On a match it sets the cancelled flags that the worker and the progress
 * listener read. downloadFile holds a wifi lock while HttpDownloader streams the body, and the
 * listener's onProgress answer to HttpDownloader is the cancelled flag.
 */
package com.mivorio.dev137436.app312526;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * URI of the current download. It is written on the worker thread and read on the main thread
	 * when a cancel is matched.
	 */
	private volatile String fromUri;

	/**
	 * Set by an accepted cancel or by onDestroy. onHandleIntent checks it after the download
	 * returns.
	 */
	private volatile boolean cancelled;

	/**
	 * TIMESTAMP extra of the current request, or 0 when the request had none.
	 */
	private volatile long timestamp;

	LocalBroadcastManager broadcastManager;

	/**
	 * Listener of the latest download. Cancelling also sets its own flag so a running transfer
	 * sees it.
	 */
	DownloadProgressListener progressListener;

	private void broadcastCancelled(String fromUri, Intent originatingIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app312526.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originatingIntent != null && originatingIntent.getExtras() != null)
			intent.putExtras(originatingIntent.getExtras());
		// Added after the copied extras, so it replaces any FROM_URI they held.
		intent.putExtra("com.mivorio.dev137436.app312526.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String message,
			Intent originatingIntent) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app312526.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originatingIntent != null)
			intent.putExtras(originatingIntent.getExtras());

		intent.putExtra("com.mivorio.dev137436.app312526.extra.FROM_URI",
				fromUri);
		intent.putExtra("com.mivorio.dev137436.app312526.extra.ERROR_MESSAGE",
				message);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL intent was handled in onStartCommand; it reaches this queue too but is no download.
		if ("com.mivorio.dev137436.app312526.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		fromUri = intent.getStringExtra("com.mivorio.dev137436.app312526.extra.FROM_URI");
		// Stored in the field so a later CANCEL can be compared with the running request.
		timestamp = intent.getLongExtra("com.mivorio.dev137436.app312526.extra.TIMESTAMP", 0);
		String toPath = intent
				.getStringExtra("com.mivorio.dev137436.app312526.extra.TO_PATH");
		String acceptMimeTypes = intent.getStringExtra("com.mivorio.dev137436.app312526.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app312526.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app312526.extra.OVERWRITE", true);

		// A request without a source or target gets an ERROR broadcast and starts no transfer.
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri,
					getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File downloadedFile = downloadFile(fromUri, toPath, acceptMimeTypes, unacceptableMimeTypes, overwrite, intent);
		// Cancellation is checked before success, so a cancelled request reports CANCELLED even
		// when a file was returned.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}

		// A null result means an IOException was already broadcast as ERROR.
		if (downloadedFile != null) {
			// Download was successful
			String downloadedPath = downloadedFile.getAbsolutePath();

			Intent transferredIntent = new Intent();
			transferredIntent
					.setAction("com.mivorio.dev137436.app312526.FileDownloader.broadcast.DOWNLOADED");
			transferredIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null)
				transferredIntent.putExtras(intent.getExtras());

			transferredIntent.putExtra("com.mivorio.dev137436.app312526.extra.FROM_URI",
					fromUri);
			// Replaces the requested TO_PATH with the resolved absolute path, which differs when
			// the request named a directory.
			transferredIntent
					.putExtra("com.mivorio.dev137436.app312526.extra.TO_PATH", downloadedPath);
			broadcastManager.sendBroadcast(transferredIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev137436.app312526.FileDownloader.action.CANCEL")) {
				String cancelUri = intent.getStringExtra("com.mivorio.dev137436.app312526.extra.FROM_URI");
				long timestampParam = intent.getLongExtra("com.mivorio.dev137436.app312526.extra.TIMESTAMP", 0);
				// A cancel applies when either timestamp is 0 or the cancel is not older than the
				// running request. For example, cancel 100 against running 200 is ignored, while
				// 200 against 200 cancels.
				boolean cancel = (timestampParam == 0 || this.timestamp == 0 || timestampParam >= this.timestamp);
				// A null URI cancels whatever is running. An empty URI never matches. Any other
				// URI must equal the current fromUri and pass the timestamp test.
				if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && cancel)) {
					this.cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		// CANCEL intents are queued here too, which is why onHandleIntent skips them.
		return super.onStartCommand(intent, flags, startId);
	}

	private File downloadFile(final String fromUri, final String toPath, final String acceptMimeTypes,
			Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originatingIntent) {
		if (fromUri == null || toPath == null)
			return null;

		File targetFile = new File(toPath);
		// When the target is a directory, the file name is guessed from the URL and placed inside
		// it.
		if (targetFile.isDirectory()) {
			// try to determine name from URL
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			targetFile = new File(targetFile, filename);
		}
		// With overwrite off, an existing file is returned without any network access, and
		// onHandleIntent then reports it as DOWNLOADED.
		if (!overwrite && targetFile.exists())
			return targetFile; // Already exists

		// Acquire wifi-lock if possible
		WifiManager.WifiLock wifiLock = null;
		WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		try {
			if (wifiLock != null) {
				// Not reference-counted, so a single release frees the lock however often it was
				// acquired.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException uoe) {
					// A failed acquire is only logged, and the download continues without the
					// lock.
					uoe.printStackTrace();
				}
			}

			String downloadedPath = targetFile.getAbsolutePath();

			// broadcast that we're starting
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev137436.app312526.FileDownloader.broadcast.DOWNLOADING");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (originatingIntent != null)
				intent.putExtras(originatingIntent.getExtras());

			intent.putExtra("com.mivorio.dev137436.app312526.extra.FROM_URI", fromUri);
			intent.putExtra("com.mivorio.dev137436.app312526.extra.TO_PATH", downloadedPath);
			broadcastManager.sendBroadcast(intent);

			// The shared field is replaced before connecting so that a cancel reaches this
			// transfer's listener. The listener gets a copy of the request intent.
			progressListener = new DownloadProgressListener(fromUri, new Intent(originatingIntent));
			DownloadProgressListener listener = progressListener;
			if (fromUri == null)
				throw new IllegalArgumentException("spec cannot be null");
			HttpURLConnection conn = HttpDownloader.openConnection(fromUri, acceptMimeTypes, null, 30000, 60000);
			// When no connection is returned, nothing is transferred and targetFile is still
			// returned.
			if (conn != null) {
				if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(conn, unacceptableMimeTypes))
					throw new FileNotFoundException("Unacceptable content-type.");
				HttpDownloader.download(conn, targetFile, listener);
			}
			return targetFile;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			broadcastError(fromUri, ioe.getMessage(), originatingIntent);
		} finally {
			// release wifi-lock
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		return null;
	}

	/**
	 * Sends PROGRESS broadcasts for one download and gives HttpDownloader its buffer size and
	 * cancel state.
	 */
	private final class DownloadProgressListener implements HttpDownloader.TransferListener
	{
		private String fromUri;
		/**
		 * Stays 0 until HttpDownloader calls setTotalBytes.
		 */
		private long totalBytes;
		private Intent originalIntent;
		volatile boolean cancelled;

		DownloadProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize()
		{
			// 5% of the file size, but at least 2MB
			int bufferSize = Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
			return bufferSize;
		}

		@Override
		public final boolean onProgress(long bytesTransferred)
		{
			// No PROGRESS broadcasts are sent once the download is cancelled.
			if (!cancelled) {
				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev137436.app312526.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null)
					intent.putExtras(originalIntent.getExtras());

				intent.putExtra("com.mivorio.dev137436.app312526.extra.FROM_URI", fromUri);

				intent.putExtra("com.mivorio.dev137436.app312526.extra.PROGRESS_BYTES", bytesTransferred);
				intent.putExtra("com.mivorio.dev137436.app312526.extra.TOTAL_BYTES", totalBytes);

				broadcastManager.sendBroadcast(intent);
			}

			// Returns the cancelled state on every call, whether or not a broadcast was sent.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	public FileDownloader() {
		// Names the worker thread.
		super("FileDownloader");
	}

}
