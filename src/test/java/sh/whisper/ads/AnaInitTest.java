/*
 * Tests Ana.init. Calls made before init and bad arguments throw. One session request goes out
 * with the user, app name and headers. Each sync URL from the answer loads in its own WebView, and
 * viewed_wait_time sets ViewabilityTracker's delay. A later init keeps the first user and sends
 * nothing. ShadowSyncWebView records every WebView that loads a URL, so the test can count them.
 */
package sh.whisper.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnaInitTest.ShadowSyncWebView.class)
public class AnaInitTest {

  /**
   * Remembers each WebView that loads a URL.
   */
  @Implements(WebView.class)
  public static class ShadowSyncWebView extends ShadowWebView {
    /**
     * Static, so entries from every shadow instance collect in one list.
     */
    static final List<WebView> loaded = new ArrayList<>();
    @RealObject private WebView real;

    @Implementation
    protected void loadUrl(String url) {
      super.loadUrl(url);
      // Added after super.loadUrl, so the shadow already holds the URL when the test reads it.
      loaded.add(real);
    }
  }

  @Test
  public void initStartsTheSessionAndSyncsCookies() throws Exception {
    TestHost.start();
    final Context app = RuntimeEnvironment.getApplication();
    final Ana ana = Ana.getInstance();
    // Calls made before a successful init throw IllegalStateException.
    assertThrows(IllegalStateException.class, () -> ana.onAdViewDestroyed("unit"));
    assertThrows(IllegalArgumentException.class, () -> ana.init(null, "user-1", "https://env/", 30, UserGender.FEMALE));
    assertThrows(IllegalArgumentException.class, () -> ana.init(app, "", "https://env/", 30, UserGender.FEMALE));
    final Context otherApp = new ContextWrapper(app) {
      @Override public Context getApplicationContext() { return this; }
      @Override public String getPackageName() { return "com.other.app"; }
    };
    // init rejects an application context that reports a different package name.
    assertThrows(IllegalStateException.class, () -> ana.init(otherApp, "user-1", "https://env/", 30, UserGender.FEMALE));

    String sync1 = TestHost.adServer.url("/sync/1?uid=user-1").toString();
    String sync2 = TestHost.adServer.url("/sync/2").toString();
    TestHost.adAnswers.put("/session/init", new MockResponse().setBody(
        "{\"viewed_wait_time\": 700, \"urls\": [\"" + sync1 + "\", \"" + sync2 + "\"]}"));
    ana.init(app, "user-1", "https://env/", 30, UserGender.FEMALE);

    // Taking with the "/" prefix accepts the next request, whatever its path.
    RecordedRequest request = TestHost.take(TestHost.adServer, "/");
    assertEquals("/session/init?uid=user-1&app_name=sh.whisper.ads.example", request.getPath());
    assertEquals("example-api-key", request.getHeader("ana-api-key"));
    assertEquals("android_2.3", request.getHeader("publisher_version"));
    // The sync loads happen asynchronously, so the test waits until two WebViews have loaded.
    TestHost.await(() -> ShadowSyncWebView.loaded.size() == 2);
    assertEquals(sync1, shadowOf(ShadowSyncWebView.loaded.get(0)).getLastLoadedUrl());
    assertEquals(sync2, shadowOf(ShadowSyncWebView.loaded.get(1)).getLastLoadedUrl());
    assertNotSame(ShadowSyncWebView.loaded.get(0), ShadowSyncWebView.loaded.get(1));
    Field delay = ViewabilityTracker.class.getDeclaredField("visibilityDelayMs");
    delay.setAccessible(true);
    // The delay is read by reflection from ViewabilityTracker's static field; 700 is the
    // viewed_wait_time from the session answer.
    assertEquals(700L, delay.getLong(null));

    // A second init keeps the first.
    ana.init(app, "user-2", "https://env/", 40, UserGender.MALE);
    assertEquals("user-1", UserProfile.getInstance().getUserId());
    // No second session request arrives within 200 ms.
    assertNull(TestHost.adServer.takeRequest(200, TimeUnit.MILLISECONDS));
  }
}
