/*
 * Gson fills this from the session-init response, mapping viewed_wait_time and urls onto the
 * fields. A missing key leaves 0 or null.
 */
package sh.whisper.ads;

import com.google.gson.annotations.SerializedName;

class SessionResponse {

    @SerializedName("viewed_wait_time")
    private long viewedWaitTime;

    @SerializedName("urls")
    private String[] urls;

    long getViewedWaitTime() {
        return viewedWaitTime;
    }

    String[] getUrls() {
        return urls;
    }
}
