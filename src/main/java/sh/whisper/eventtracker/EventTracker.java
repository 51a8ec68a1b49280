/*
 * Collects analytics events, optionally forwards them to Mixpanel, and batches them for upload
 * through TrackingClient. init starts one background HandlerThread. setUserId,
 * registerSuperProperties and trackEvent only post Runnables to it, so after init the event queue
 * and baseProperties are changed on that thread alone. Each queued event is a deep copy of
 * baseProperties merged with its own properties plus a timestamp. The queue is capped at 200
 * events and is uploaded as base64-encoded JSON once 10 are waiting or every 20 seconds. Every
 * public method except init and getInstance throws IllegalStateException until init has run.
 */
package sh.whisper.eventtracker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Tracks events to the Weaver metrics platform and, optionally, to Mixpanel.
 */

public class EventTracker {

    private static final EventTracker instance = new EventTracker();

    /**
     * Guards the 20-second repost at the end of each flush. init sets it to true, and it is read
     * under the instance lock.
     */
    private boolean flushScheduled;
    private MixpanelAPI mixpanel;
    private JSONObject baseProperties;
    /**
     * Pending upload events with the oldest at the head. After init it is only accessed from the
     * handler thread.
     */
    private ArrayDeque<JSONObject> eventQueue;
    private String distinctId;
    private TrackingClient trackingClient;
    /**
     * Volatile so that a thread other than the one that ran init sees the flag in
     * checkInitialized.
     */
    private volatile boolean initialized;
    private Handler handler;

    private EventTracker() {

    }

    public static EventTracker getInstance() { return instance; }

    public void init(Context applicationContext, String distinctId) {
        init(applicationContext, distinctId, null);
    }

    /**
     * Synchronized and guarded by initialized, so only the first call takes effect; later calls,
     * even with a different id or Mixpanel instance, only log. Base properties are built before
     * initialized is set because setUserId both checks the flag and posts a task that writes into
     * them.
     */
    public synchronized void init(Context applicationContext, String distinctId, MixpanelAPI mixpanelAPI) {
        if (!initialized) {
            DebugLog.verbose("EventTracker", "Initializing EventTracker v1.1.1");
            eventQueue = new ArrayDeque<>();
            mixpanel = mixpanelAPI;
            trackingClient = TrackingClient.getInstance();
            // One background looper thread runs every posted task in the order it was posted,
            // which keeps queue and property updates from racing each other.
            HandlerThread thread = new HandlerThread("EventTrackingThread");
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.start();
            flushScheduled = true;
            handler = new Handler(thread.getLooper());
            // First scheduled flush, 20 seconds after init. Each flush reposts the timer while
            // flushScheduled stays true.
            handler.postDelayed(flushTask, 20000L);
            createBaseProperties(applicationContext.getApplicationContext());
            initialized = true;
            // Posted after the flag is set, so this task is queued ahead of any event tracked
            // after init returns, and those events carry distinct_id.
            setUserId(distinctId);
        } else {
            DebugLog.verbose("EventTracker", "Already initialized EventTracker v1.1.1");
        }
    }

    /**
     * The uid super property is posted as a second task from inside this one, so events queued
     * before that task runs get distinct_id but not uid. For example, with [setUserId, trackEvent]
     * queued, trackEvent runs before the uid registration.
     */
    public void setUserId(final String distinctId) {
        checkInitialized();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                DebugLog.verbose("EventTracker", "setUserId: " + distinctId);

                EventTracker.this.distinctId = distinctId;
                try {
                    // createBaseProperties put a null id, which org.json treats as removing the
                    // key, so distinct_id first appears here.
                    EventTracker.this.baseProperties.put("distinct_id", EventTracker.this.distinctId);
                } catch (JSONException ignored) {}
                // Without a Mixpanel instance, identify does nothing and getPeople returns null,
                // so only the local fields are updated.
                identify(EventTracker.this.distinctId);
                if (getPeople() != null) {
                    getPeople().identify(EventTracker.this.distinctId);
                }

                registerSuperProperties(new Pair<>("uid", EventTracker.this.distinctId));
            }
        };
        handler.post(task);
    }

    public void identify(String distinctId) {
        checkInitialized();
        if (mixpanel != null) {
            mixpanel.identify(distinctId);
        }
    }


    public MixpanelAPI.People getPeople() {
        checkInitialized();
        if (mixpanel != null) {
            return mixpanel.getPeople();
        } else {
            return null;
        }
    }

    /**
     * Builds one JSONObject from the pairs, registers it with Mixpanel when one is present, then
     * copies each key into baseProperties. An existing value is replaced wholesale, and nested
     * objects are not merged. Pair keys must be Strings.
     */
    public void registerSuperProperties(final Pair... pairs) {
        checkInitialized();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                JSONObject properties = new JSONObject();
                try {
                    for (Pair pair : pairs) {
                        properties.put((String) pair.first, pair.second);
                    }
                } catch (JSONException ex) {
                    DebugLog.error("EventTracker", ex.toString());
                }

                if (mixpanel != null) {
                    mixpanel.registerSuperProperties(properties);
                }

                for (Iterator<String> i = properties.keys(); i.hasNext();) {
                    String key = i.next();
                    try {
                        EventTracker.this.baseProperties.put(key, properties.get(key));
                    } catch (JSONException e) {
                        DebugLog.error("EventTracker", "Exception registering super property: " + e);
                    }
                }
            }
        };
        handler.post(task);

    }

    /**
     * Track to Weaver, but not to Mixpanel.
     */
    public void trackEventWeaverOnly(String eventName, Pair... pairs) {
        trackEvent(eventName, false, pairs);
    }

    /**
     * Properties are built on the handler thread, as in registerSuperProperties. The event goes to
     * Mixpanel only when sendToMixpanel is true, and it is always queued for upload.
     */
    public void trackEvent(final String eventName, final boolean sendToMixpanel, final Pair... pairs) {
        checkInitialized();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                JSONObject properties = new JSONObject();
                try {
                    for (Pair pair : pairs) {
                        properties.put((String) pair.first, pair.second);
                    }
                } catch (JSONException ex) {
                    DebugLog.error("EventTracker", ex.toString());
                }

                trackEventInternal(eventName, properties, sendToMixpanel);
            }
        };
        handler.post(task);
    }

    private void trackEventInternal(String eventName, JSONObject properties, boolean sendToMixpanel) {

        if (sendToMixpanel && mixpanel != null) {
            mixpanel.track(eventName, properties);
        }


        trackEventToWeaver(eventName, properties);
    }

    private void trackEventToWeaver(String eventName, JSONObject properties) {
        JSONObject event = new JSONObject();
        try {
            // Deep copy by string round-trip, so per-event properties never alter baseProperties.
            // Event properties win on key clashes. time is added after the merge, so it replaces
            // any time the caller supplied; for example, 12345678 ms becomes 12345 seconds.
            JSONObject baseCopy = new JSONObject(baseProperties.toString());
            baseCopy = mergeProperties(properties, baseCopy);
            baseCopy.put("time", System.currentTimeMillis() / 1000);
            event.put("event", eventName);
            event.put("properties", baseCopy);
        } catch (JSONException ex) {
            DebugLog.error("EventTracker", ex.toString());
        }

        DebugLog.verbose("EventTracker", "trackEventToWeaver: " + eventName + " - Merged properties: " + event.toString());
        //Store in queue
        eventQueue.offer(event);
        // Trimming runs before the size check, so the queue never exceeds 200 and reaching 10
        // triggers an immediate flush.
        trimQueue();
        flushIfQueueFull();
    }

    /**
     * Remove older events until the queue length is at capacity
     */
    private void trimQueue() {
        // Removes from the head, so the oldest events go first, and with one event added per call
        // this normally drops exactly one. The queue only grows this large while uploads keep
        // failing without clearing it.
        if (eventQueue.size() > 200) {
            DebugLog.error("EventTracker", "Queue at capacity. Dropping events.");

            do {
                JSONObject removedEvent = eventQueue.poll();
                DebugLog.verbose("EventTracker", "Dropped event: " + removedEvent);
            } while (eventQueue.size() > 200);
        }
    }

    /**
     * Runs on the handler thread inside an event task, so a triggered upload holds up later tasks
     * until the network call returns.
     */
    private void flushIfQueueFull() {
        DebugLog.verbose("EventTracker", "flushQueueIfNecessary - size: " + eventQueue.size());
        // This isn't a scheduled call so we should remove the scheduled event flush now.
        if (eventQueue.size() >= 10) {
            // flushEventQueues reposts the timer when it ends. Without this removal two timers
            // would be pending, and flushes would multiply.
            handler.removeCallbacks(flushTask);
            flushEventQueues();
        }
    }

    /**
     * Timer task posted with a 20-second delay. It runs on the handler thread like every other
     * task.
     */
    private Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            DebugLog.verbose("EventTracker", "Running scheduled flush");
            flushEventQueues();
        }
    };

    /**
     * Flushes Mixpanel, then sends the whole queue in one synchronous request. A success, a 400 or
     * an encoding error clears the queue. Other HTTP codes and IOExceptions keep it for the next
     * attempt, which comes on the timer or with the next event once 10 or more are waiting.
     * Because this runs on the handler thread, no event can be added between the snapshot and the
     * clear.
     */
    private void flushEventQueues() {
        DebugLog.verbose("EventTracker", "flushEventQueues - size: " + eventQueue.size());
        // We just remove the contents of the queue.  If the app is quit before the network call is made, we lose some events.
        // This can be made more robust by persisting queue to disk.
        JSONObject[] events = null;
        // Stays -1 in the log messages when the request body length is not available.
        long size = -1;
        if (mixpanel != null) {
            mixpanel.flush();
        }
        if (eventQueue.size() > 0) {
            events = new JSONObject[eventQueue.size()];
            events = eventQueue.toArray(events);
            try {

                // The JSON array text of all queued events is base64-encoded and sent as the form
                // field data.
                String eventsBase64 = encodeBase64(new JSONArray(events).toString());

                Call<Void> call = trackingClient.track(eventsBase64);
                if (call.request() != null && call.request().body() != null) {
                    size = call.request().body().contentLength();
                }
                Response<Void> response = call.execute();
                if (response.isSuccessful()) {
                    DebugLog.verbose("EventTracker", "Successfully tracked events. Content length: " + size);
                    eventQueue.clear();
                } else {
                    if (response.code() == 400) {
                        DebugLog.error("EventTracker", "Received 400. Dropping events. Content length: " + size);
                        eventQueue.clear();
                    }
                    DebugLog.error("EventTracker", "Track failure - code: " + response.code() + " message: " + response.message() + " content length: " + size);
                }

            } catch (JSONException | UnsupportedEncodingException e) {
                DebugLog.error("EventTracker", "Exception while flushing. Content length: " + size);
                eventQueue.clear();
            } catch (IOException ex) {
                DebugLog.error("EventTracker", "IOException while flushing. Content length: " + size + " message: " + ex.getMessage());
                // Do nothing, will try to flush again shortly
            }
        }

        // Reposts the 20-second timer after every flush while flushScheduled is true, whether the
        // flush came from the timer or from the queue size. The next timed flush is therefore
        // measured from the last flush.
        synchronized (this) {
            if (flushScheduled) {
                handler.postDelayed(flushTask, 20000L);
            }
        }



    }

    /**
     * Encodes the UTF-8 bytes of the JSON with Base64.DEFAULT, which wraps lines and ends with a
     * newline. The form encoding carries those line breaks along.
     */
    private String encodeBase64(String strJson) throws UnsupportedEncodingException, JSONException {
        byte[] bytesJson = strJson.getBytes("UTF-8");
        return Base64.encodeToString(bytesJson, Base64.DEFAULT);
    }

    /**
     * Returns base with override layered on top, recursing into keys whose override value is a
     * JSON object. For example, base {a:{x:1,y:2},b:1} with override {a:{y:3},b:2} gives
     * {a:{x:1,y:3},b:2}. If base holds a non-object under that key, the override object replaces
     * it. A null argument returns the other one unchanged.
     */
    private JSONObject mergeProperties(JSONObject override, JSONObject base) throws JSONException {

        if (override == null) {
            return base;
        } else if (base == null) {
            return override;
        }

        // Clone so the base properties are not altered.
        base = new JSONObject(base.toString());

        Iterator<String> overrideKeys = override.keys();
        while (overrideKeys.hasNext()) {
            String overrideKey = overrideKeys.next();

            Object overrideValue = override.get(overrideKey);
            if (!base.has(overrideKey)) {
                base.put(overrideKey, overrideValue);
            } else if (overrideValue instanceof JSONObject) {
                JSONObject childOverride = (JSONObject) overrideValue;
                JSONObject childBase = base.optJSONObject(overrideKey);
                childOverride = mergeProperties(childOverride, childBase);
                base.put(overrideKey, childOverride);
            } else {
                base.put(overrideKey, overrideValue);
            }
        }

        return base;

    }

    /**
     * Built once in init from the application context. If a put fails, the properties added so far
     * are kept.
     */
    private void createBaseProperties(Context applicationContext) {
        DebugLog.verbose("EventTracker", "createBaseWeaverProperties");
        baseProperties = new JSONObject();

        try {
            baseProperties.put("distinct_id", this.distinctId);
            baseProperties.put("app_name", applicationContext.getPackageName());

            addSystemProperties(applicationContext, baseProperties);
        } catch (JSONException ex) {
            DebugLog.error("EventTracker", "createBaseWeaverProperties - ex: " + ex);
        }
    }

    /**
     * Adds fixed library fields and device facts. Build fields fall back to UNKNOWN when null, and
     * screen fields are added only when a display is available. The app version and carrier are
     * added only when found, and $wifi is always added.
     */
    private void addSystemProperties(Context context, JSONObject properties) throws JSONException {
        properties.put("mp_lib", "android");
        properties.put("$lib_version", "5.0.2");

        properties.put("$os", "Android");
        properties.put("$os_version", Build.VERSION.RELEASE == null ? "UNKNOWN" : Build.VERSION.RELEASE);

        properties.put("$manufacturer", Build.MANUFACTURER == null ? "UNKNOWN" : Build.MANUFACTURER);
        properties.put("$brand", Build.BRAND == null ? "UNKNOWN" : Build.BRAND);
        properties.put("$model", Build.MODEL == null ? "UNKNOWN" : Build.MODEL);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (null != windowManager) {
            Display display = windowManager.getDefaultDisplay();
            if (null != display) {
                display.getMetrics(displayMetrics);
                properties.put("$screen_dpi", displayMetrics.densityDpi);
                properties.put("$screen_height", displayMetrics.heightPixels);
                properties.put("$screen_width", displayMetrics.widthPixels);
            }
        }

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            if (info != null && info.versionName != null) {
                properties.put("$app_version", info.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.warn("EventTracker", "System information constructed with a context that apparently doesn't exist.");
        }

        String carrierName = getCarrierName(context);
        if (null != carrierName) {
            properties.put("$carrier", carrierName);
        }

        properties.put("$wifi", isWifiConnected(context).booleanValue());
    }

    /**
     * Returns false without the ACCESS_NETWORK_STATE permission or a connectivity service, so in
     * those cases $wifi is false rather than missing.
     */
    private Boolean isWifiConnected(Context context) {
        Boolean isWifiConnected = false;

        // Only call for this permission if we have it.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                isWifiConnected = networkInfo != null && networkInfo.isConnected();
            }
        }
        return isWifiConnected;
    }

    /**
     * Returns null when there is no telephony service, and $carrier is then left out. An empty
     * operator name is still added.
     */
    private String getCarrierName(Context context) {
        String carrierName = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (null != telephonyManager) {
            carrierName = telephonyManager.getNetworkOperatorName();
        }
        return carrierName;
    }

    private void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Must call init first.");
        }
    }

}
