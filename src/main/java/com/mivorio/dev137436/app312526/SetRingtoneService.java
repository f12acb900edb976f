/*
 * Checks the request in order (ringtone type, item, live stream, file name) and stops at the first
 * failure with an ERROR broadcast, before any file or MediaStore entry is touched. openSource then
 * opens the audio, and from that point every path either hands the stream to copy, which closes
 * it, or closes it before returning. When a failure happens after the entry or file was created,
 * that entry or file is removed again. The system default is changed only after the entry exists
 * and its data is written.
 */
package com.mivorio.dev137436.app312526;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes an episode the default ringtone, notification sound or alarm sound. The episode's file
 * (an asset under the playlist folder, the downloaded copy in the audio cache, a local file, or
 * else a fresh download) is copied to the public Ringtones, Notifications or Alarms directory of
 * external storage, added to MediaStore with the matching flag and set with RingtoneManager. From
 * Android 10 on MediaStore writes the file itself; before, the file is written to the directory
 * and then added. The result is the local broadcast RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev137436.app312526.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app312526.extra.ERROR_MESSAGE";

    /**
     * The cache file whose map records the downloaded copies, as the podcast screens name it.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Used as both the connect and the read timeout of a download.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type gives -1, which ends in the switch's error branch.
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        String directoryType;
        String flagColumn;
        int typeNameId;
        // Each type selects three matching values: public directory, MediaStore flag column and
        // display name for messages.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                directoryType = Environment.DIRECTORY_RINGTONES;
                flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryType = Environment.DIRECTORY_NOTIFICATIONS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryType = Environment.DIRECTORY_ALARMS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                typeNameId = R.string.alarm_sound;
                break;
            default:
                // An invalid type is reported before the item is even checked.
                sendError(getString(R.string.error_invalid_parameters));
                return;
        }

        if (audioItem == null || audioItem.uri == null) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // A live stream has no file to copy.
        if (audioItem.type.isLiveStream()) {
            sendError(getString(R.string.unable_to_set_live_stream, getString(typeNameId)));
            return;
        }
        String fileName = Uri.parse(audioItem.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0) {
            sendError(getString(R.string.unable_to_determine_filename));
            return;
        }

        // The source is opened first, so a missing file leaves an earlier copy and its entry alone.
        InputStream in;
        try {
            in = openSource(audioItem, folder);
        } catch (IOException e) {
            e.printStackTrace();
            sendError(getString(R.string.error_message, String.valueOf(e.getMessage())));
            return;
        }

        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        // The file name serves as title when the item has none.
        values.put(MediaStore.MediaColumns.TITLE,
                audioItem.title != null && audioItem.title.length() > 0 ? audioItem.title : fileName);
        // Without a known type MediaStore takes it from the file name.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(fileName));
        // An unknown extension gives null, and the MIME type is then left out.
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // All four flags are written and then the chosen one is set true, so, for example,
        // TYPE_ALARM yields an entry flagged only as alarm.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        values.put(flagColumn, true);

        Uri ringtoneUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // MediaStore places the file in the public directory and hands out a stream to fill it.
            String relativePath = directoryType + "/";
            // An earlier copy of the same file is replaced, so the sound is listed once.
            deleteEntries(resolver, collection,
                    MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                    new String[]{relativePath, fileName});
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            // A null result means no entry was made, so there is nothing to delete, only the open
            // source to close.
            ringtoneUri = resolver.insert(collection, values);
            if (ringtoneUri == null) {
                closeQuietly(in);
                sendError(getString(R.string.error_message, fileName));
                return;
            }
            try {
                // If openOutputStream throws, copy never runs and in is still open; the catch
                // closes it either way.
                copy(in, resolver.openOutputStream(ringtoneUri));
            } catch (IOException e) {
                e.printStackTrace();
                closeQuietly(in);
                // Removes the entry whose data was not fully written.
                resolver.delete(ringtoneUri, null, null);
                sendError(getString(R.string.error_message, String.valueOf(e.getMessage())));
                return;
            }
        } else {
            File directory = Environment.getExternalStoragePublicDirectory(directoryType);
            // Continues when the directory exists or could be created; otherwise external storage
            // is taken as unavailable.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                closeQuietly(in);
                sendError(getString(R.string.unable_to_set_no_external_storage, getString(typeNameId)));
                return;
            }
            File target = new File(directory, fileName);
            String targetPath = target.getAbsolutePath();
            // An earlier copy of the same file is replaced, so the sound is listed once.
            deleteEntries(resolver, collection, MediaStore.MediaColumns.DATA + "=?", new String[]{targetPath});
            try {
                // new FileOutputStream can throw before copy runs, which is why the catch closes
                // in itself.
                copy(in, new FileOutputStream(target));
            } catch (IOException e) {
                e.printStackTrace();
                closeQuietly(in);
                target.delete();
                sendError(getString(R.string.error_message, String.valueOf(e.getMessage())));
                return;
            }
            values.put(MediaStore.MediaColumns.DATA, targetPath);
            // Measured after the copy, so the size is that of the written file.
            values.put(MediaStore.MediaColumns.SIZE, target.length());
            ringtoneUri = resolver.insert(collection, values);
            if (ringtoneUri == null) {
                // Without an entry the copied file is removed again, so no unlisted copy remains.
                target.delete();
                sendError(getString(R.string.error_message, targetPath));
                return;
            }
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);

        Intent setIntent = new Intent(BROADCAST_RINGTONE_SET);
        setIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // RINGTONE_SET carries no extras; receivers only learn that the default was changed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(setIntent);
    }

    /**
     * Opens the episode's audio: the asset (relative to the folder when one is set), the cached
     * download of a remote item, a remote item over HTTP, or otherwise the local file whose path
     * is the uri.
     *
     * @throws FileNotFoundException when the asset or file does not exist or the server has no file
     */
    private InputStream openSource(AudioItem audioItem, String folder) throws IOException {
        String uri = audioItem.uri;
        if (audioItem.isAsset()) {
            // Example: folder "podcasts" and uri "ep1.mp3" open "podcasts/ep1.mp3"; a null or
            // empty folder opens "ep1.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
        }
        if (audioItem.isRemote()) {
            // The cache map may be null, and a cache entry whose file is gone falls through to a
            // fresh download.
            AudioCacheMap cache = AudioCacheService.getMap(AUDIO_CACHE_FILENAME);
            if (cache != null && cache.isInCache(uri)) {
                File cached = new File(cache.getFilePath(uri));
                if (cached.isFile()) {
                    return new FileInputStream(cached);
                }
            }
            // The connection is not disconnected on success; the returned stream is closed by copy
            // or closeQuietly.
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                // FileNotFoundException is an IOException, so this ends up as the error message
                // sent by onHandleIntent.
                throw new FileNotFoundException(uri + " (HTTP " + responseCode + ")");
            }
            return connection.getInputStream();
        }
        // For any other item, the uri itself is used as a file path.
        return new FileInputStream(uri);
    }

    /**
     * Copies the stream into out and closes both. The caller closes in when out could not be
     * opened.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // out is closed first, and the outer finally closes in even when out.close throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the MediaStore entries the selection finds, one by one through their own uris.
     */
    private static void deleteEntries(ContentResolver resolver, Uri collection, String selection,
                                      String[] selectionArgs) {
        // query can return null, in which case nothing is deleted.
        Cursor cursor = resolver.query(collection, new String[]{BaseColumns._ID}, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Each match is deleted through its own id uri.
                    resolver.delete(ContentUris.withAppendedId(collection, cursor.getLong(0)), null, null);
                }
            } finally {
                cursor.close();
            }
        }
    }

    private void sendError(String message) {
        Intent errorIntent = new Intent(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
    }
}
