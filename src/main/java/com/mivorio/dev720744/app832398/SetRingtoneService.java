/*
 * Handles each request on the IntentService worker thread, one at a time. It reads the item, asset
 * folder and type from extras prefixed with PREFIX, copies the audio, registers the copy, and
 * always ends by sending a local broadcast whose action is PREFIX followed by the result name.
 * ERROR is sent unless every step up to a successful MediaStore insert worked.
 */
package com.mivorio.dev720744.app832398;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (from the assets,
 * the audio cache or the web) into the public Ringtones, Notifications or Alarms folder, adds it
 * to the MediaStore with the matching flag and sets it as the default for its RingtoneManager
 * type. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev720744.app832398.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type gives 0, which matches none of the three RingtoneManager types, so
        // directory is null and the reply is ERROR.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
        String reply = "ERROR";
        // Items without a url and items whose source isLive are refused with ERROR.
        if (item != null && item.url != null && !item.source.isLive() && directory != null) {
            try {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The mkdirs result is ignored; if the folder cannot be made, opening the output
                // file throws and the reply is ERROR.
                dir.mkdirs();
                // The file name is the url's last path segment, so an asset path such as
                // sounds/bell.mp3 gives bell.mp3. A file already there with that name is
                // overwritten.
                String name = item.url.substring(item.url.lastIndexOf('/') + 1);
                File file = new File(dir, name);
                String cached = AudioService.cachedFile(item.url);
                // An asset is opened under folder when one is set; any other track is read from
                // the audio cache when cachedFile returns a path, otherwise straight from its url.
                try (InputStream in = item.isAsset() ? getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url)
                        : cached != null ? new FileInputStream(cached) : new URL(item.url).openStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until the end of the input; both streams are closed by
                    // the try-with-resources.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                // Any earlier MediaStore row for the same path is deleted first, so inserting
                // again does not leave two rows for one file.
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Without a title the file name is used.
                values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
                // The MIME type is chosen by extension alone: .wav gives audio/wav and anything
                // else gives audio/mpeg.
                values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".wav") ? "audio/wav" : "audio/mpeg");
                // Exactly one of the three flags is true, the one that matches type.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                Uri uri = getContentResolver().insert(table, values);
                // A null uri from insert leaves the reply as ERROR and the default unchanged.
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    reply = "RINGTONE_SET";
                }
            } catch (IOException | SecurityException e) {
                // A SecurityException, for example when the app may not change system settings, is
                // logged and answered with ERROR like an I/O failure.
                e.printStackTrace();
            }
        }
        // The default category is added so that receivers whose filters declare it still match the
        // broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + reply).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
