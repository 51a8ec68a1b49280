/*
 * Carries out device actions requested by ad content: viewing URLs and videos through ACTION_VIEW
 * intents, opening a calendar insert screen filled from a JSON event, and downloading images into
 * the public Pictures directory. Video, calendar and image actions first check isFeatureAvailable,
 * which mostly means a runtime permission is granted. Every action works through the Context given
 * at construction.
 */
package sh.whisper.ads;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class NativeFeatureManager {
    private static final String TAG = "AnaMraidNativeFeatureManager";

    enum Feature {
        SMS, TEL, CALENDAR, STORE_PICTURE, INLINE_VIDEO, VPAID, LOCATION
    };

    private Context context;

    NativeFeatureManager(Context context) {
        this.context = context;
    }

    /**
     * Most features map to one runtime permission; VPAID is never available and INLINE_VIDEO
     * always is, with no permission check.
     */
    boolean isFeatureAvailable(Feature feature) {
        switch (feature) {
            case SMS:
                return ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;

            case TEL:
                return ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;

            case CALENDAR:
                return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;

            case STORE_PICTURE:
                return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            case VPAID:
                return false;

            case INLINE_VIDEO:
                return true;

            case LOCATION:
                return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        // Each of the seven constants returns inside the switch, so this line only satisfies the
        // compiler.
        return false;
    }

    void openUrl(String url) {
        openUrlWithType(url, null);
    }

    /**
     * A null or empty url is rejected; an empty type falls back to setData, letting the system
     * infer the type from the URI.
     */
    void openUrlWithType(String url, String type) {

        // Enforce passing in a url
        if (TextUtils.isEmpty(url)) {
            AnaLogger.error(TAG, "runCommandInNewActivity - null url");
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        if (TextUtils.isEmpty(type)) {
            intent.setData(Uri.parse(url));
        } else {
            // setDataAndType is needed because setting the type alone clears the data URI, and
            // vice versa.
            intent.setDataAndType(Uri.parse(url), type);
        }


        // The stored Context need not be an Activity, and starting an activity from a non-Activity
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Failures, such as no app handling the URI, are swallowed and the call does nothing.
            context.startActivity(intent);
        } catch(Exception e) {
            // no activity could handle the intent; ignored
        }
    }

    /**
     * Without WRITE_CALENDAR granted, the request is ignored silently.
     */
    void addCalendarEvent(String event) {
        if (!isFeatureAvailable(Feature.CALENDAR)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setType("vnd.android.cursor.item/event");

        try {
            // An event JSON missing description, start or end yields an empty map, so the insert
            // screen opens with no fields filled.
            Map<String, Object> map = parseEvent(event);

            for (String key : map.keySet()) {
                Object obj = map.get(key);
                // Begin and end times arrive as Long milliseconds and must be put as long extras;
                // other values are cast to String.
                if (obj instanceof Long) {
                    intent.putExtra(key, ((Long) obj).longValue());
                } else if (obj instanceof Integer) {
                    intent.putExtra(key, ((Integer) obj).intValue());
                } else {
                    intent.putExtra(key, (String) obj);
                }
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        } catch (Exception e) {
            // This also catches the NullPointerException raised when a start or end date fits
            // neither pattern in parseDate.
            AnaLogger.debug(TAG, "Calendar ex: " + e);
        }
    }

    void playVideo(String url) {
        if (isFeatureAvailable(Feature.INLINE_VIDEO)) {
            openUrlWithType(url, "video/*");
        }
    }

    /**
     * The toast appears before the URL is checked, so it shows even if downloadImage returns
     * early.
     */
    void saveImage(String url) {
        if (isFeatureAvailable(Feature.STORE_PICTURE)) {
            Toast.makeText(context, "Downloading image to gallery...", Toast.LENGTH_SHORT).show();
            downloadImage(url);
        }
    }

    private void downloadImage(String url) {
        // Enforce passing in a url
        if (TextUtils.isEmpty(url)) {
            AnaLogger.error(TAG, "downloadImage - null url");
            return;
        }

        // The file name is the last path segment: a URL with path /img/cat.png and any query saves
        // to Pictures/cat.png.
        URI uri = URI.create(url);
        String path = uri.getPath();
        // Opaque URIs such as mailto: have no path and are ignored.
        if (path == null) {
            return;
        }

        File f = new File(path);
        String file = f.getName();

        File target = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        File output = new File(target, file);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // DownloadManager runs the transfer in the background; this method returns as soon as the
        // download is queued.
        downloadManager.enqueue(new DownloadManager.Request(Uri.parse(url)).setDestinationUri(Uri.fromFile(output)));
    }

    private Map<String, Object> parseEvent(String eventJson) {
        Map<String, Object> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(eventJson);
            if (json.has("description") && json.has("start") && json.has("end")) {
                map.put(CalendarContract.Events.TITLE, json.optString("description"));
                map.put(CalendarContract.EXTRA_EVENT_BEGIN_TIME, parseDate(json.optString("start")).getTime());
                map.put(CalendarContract.EXTRA_EVENT_END_TIME, parseDate(json.optString("end")).getTime());

                String location = json.optString("location");
                if (!TextUtils.isEmpty(location)) {
                    map.put(CalendarContract.Events.EVENT_LOCATION, location);
                }
            }

        } catch (JSONException ex) {
            AnaLogger.error(TAG, "ex: " + ex);
        }

        return map;
    }

    /**
     * Tries minute precision, then seconds precision, each followed by a time zone; returns null
     * when neither pattern matches.
     */
    private Date parseDate(String dateString) {
        Date date = null;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZZZZZ", Locale.US).parse(dateString);
        } catch (ParseException ex) {
            // probably failed to parse
        }

        if (date == null) {
            try {
                date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US).parse(dateString);
            } catch (ParseException ex) {
                // Fail silently
            }
        }

        return date;
    }
}
