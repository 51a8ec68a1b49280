/*
 * Tests AnaAdView through AnaCustomEventBanner, with TestHost supplying a won bid's extras and a
 * mock ad server that records requests. show builds the activity, the mock listener and the ad
 * view, takes the invalidate request, and only then attaches the view, so each test starts with
 * the impression due. One test follows pixel timing and a navigation click. The other walks the
 * MRAID bridge: the served mraid.js, supports, native features, resize then close, and expand then
 * close. Bridge methods are invoked by reflection on a new thread, as the WebView does, and call
 * idles the main looper so the posted command has run before the assertions.
 */
package sh.whisper.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnaAdViewTest {
  private Activity activity;
  private FrameLayout layout;
  private CustomEventBannerListener listener;
  private ViewGroup adView;
  private WebView webView;

  /**
   * Shows the won bid as DFP does: through the custom event, into the activity's layout.
   */
  private void show(String adUnitId, String bidId) throws Exception {
    activity = Robolectric.setupActivity(Activity.class);
    layout = new FrameLayout(activity);
    activity.setContentView(layout);
    listener = mock(CustomEventBannerListener.class);
    new AnaCustomEventBanner().requestBannerAd(activity, listener, null, AdSize.BANNER, null,
        TestHost.wonBidExtras(adUnitId, bidId));
    ArgumentCaptor<View> view = ArgumentCaptor.forClass(View.class);
    verify(listener).onAdLoaded(view.capture());
    adView = (ViewGroup) view.getValue();
    webView = (WebView) adView.getChildAt(0);
    // requestBannerAd sends an invalidate request for the won bid; taking it here keeps later
    // takes from reading it in place of a pixel.
    TestHost.take(TestHost.adServer, "/bids/invalidate/");
    // Attaching the view last is what fires the impression pixel that the first test takes.
    layout.addView(adView);
  }

  @Test
  public void theAdShowsAndFiresItsPixels() throws Exception {
    show("unit-pixels", "p1");
    assertEquals(TestHost.adServer.url("/env/").toString(), shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
    assertEquals("<p>p1</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
    TestHost.take(TestHost.adServer, "/imp/p1");
    // Looper time gates the view pixel: there is none after 900 ms, and there is one once 1.9 s
    // have passed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
    assertNull(TestHost.adServer.takeRequest(300, TimeUnit.MILLISECONDS));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    TestHost.take(TestHost.adServer, "/view/p1");

    // True means the WebView does not navigate itself; the click pixel, the listener calls and an
    // ACTION_VIEW intent follow instead.
    assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://advertiser.example/"));
    TestHost.take(TestHost.adServer, "/click/p1");
    verify(listener).onAdClicked();
    verify(listener).onAdLeftApplication();
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("https://advertiser.example/", intent.getDataString());
  }

  @Test
  public void mraidCallsReachTheDevice() throws Exception {
    show("unit-mraid", "m1");
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // The \A delimiter reads the whole stream as one token.
    String mraid = new Scanner(client.shouldInterceptRequest(webView, TestHost.adServer.url("/env/mraid.js").toString())
        .getData()).useDelimiter("\\A").next();
    assertTrue(mraid.contains("getVersion: function () { return '2.0'; }"));
    // A request that is not for mraid.js falls to the default WebViewClient, which answers null.
    assertNull(client.shouldInterceptRequest(webView, TestHost.adServer.url("/env/ad.js").toString()));

    Object bridge = shadowOf(webView).getJavascriptInterface("AnaMraidBridge");
    // "calendar" answers false until the calendar permission is granted, so availability follows
    // the granted permissions.
    assertEquals(false, invoke(bridge, "supports", "calendar"));
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    assertEquals(true, invoke(bridge, "supports", "calendar"));
    assertEquals(true, invoke(bridge, "supports", "storePicture"));
    assertEquals(false, invoke(bridge, "supports", "sms"));

    call(bridge, "createCalendarEvent",
        "{\"description\": \"Sale\", \"start\": \"2026-12-24T10:00-0500\", \"end\": \"2026-12-24T11:00-0500\"}");
    Intent calendar = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSERT, calendar.getAction());
    // The JSON description becomes the event's title.
    assertEquals("Sale", calendar.getStringExtra(CalendarContract.Events.TITLE));
    assertEquals(1798124400000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    call(bridge, "playVideo", "https://cdn.example/clip.mp4");
    assertEquals("video/*", shadowOf(activity).getNextStartedActivity().getType());
    call(bridge, "storePicture", "https://cdn.example/img/cat.png");
    DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    assertEquals(1, shadowOf(downloads).getRequestCount());
    // The picture is saved under Pictures with the URL's file name.
    assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath().endsWith("/Pictures/cat.png"));
    call(bridge, "open", "https://advertiser.example/offer");
    assertEquals("https://advertiser.example/offer", shadowOf(activity).getNextStartedActivity().getDataString());
    // open fires the click pixels just as navigation does.
    TestHost.take(TestHost.adServer, "/click/m1");

    // Resize properties are in dp, so the expected sizes scale by density; for example, at density
    // 2.0 a width of 300 becomes 600 px.
    float density = activity.getResources().getDisplayMetrics().density;
    int bannerWidth = AdSize.BANNER.getWidthInPixels(activity);
    View close = adView.getChildAt(1);
    call(bridge, "setResizeProperties",
        "{\"width\": 300, \"height\": 100, \"offsetX\": 10, \"offsetY\": 20, \"customClosePosition\": \"bottom-left\"}");
    call(bridge, "resize", null);
    assertEquals(Math.round(300 * density), adView.getLayoutParams().width);
    assertEquals(Math.round(100 * density), adView.getLayoutParams().height);
    assertEquals(20 * density, adView.getTranslationY(), 0.01);
    assertEquals(View.VISIBLE, close.getVisibility());
    assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((FrameLayout.LayoutParams) close.getLayoutParams()).gravity);
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("'resized'"));
    // The control's click closes from "resized": the banner's pixel size comes back, translation
    // returns to 0 and the control hides. onAdClosed is not called here, since it is verified only
    // once, after expand.
    close.performClick();
    assertEquals(bannerWidth, adView.getLayoutParams().width);
    assertEquals(0, adView.getTranslationY(), 0.01);
    assertEquals(View.GONE, close.getVisibility());

    call(bridge, "setOrientationProperties", "{\"forceOrientation\": \"landscape\"}");
    call(bridge, "expand", null);
    assertSame(activity.findViewById(android.R.id.content), adView.getParent());
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, adView.getLayoutParams().width);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    verify(listener).onAdOpened();
    call(bridge, "close", null);
    // close puts the view back in its original layout.
    assertSame(layout, adView.getParent());
    assertEquals(bannerWidth, adView.getLayoutParams().width);
    // The orientation returns to the value saved by expand, the activity's unspecified default.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("'default'"));
    verify(listener).onAdClosed();
  }

  /**
   * Calls the bridge as the WebView does, by reflection from its own thread.
   */
  private static Object invoke(final Object bridge, final String name, final String... args) throws Exception {
    Class<?>[] types = new Class<?>[args.length];
    Arrays.fill(types, String.class);
    final Method method = bridge.getClass().getMethod(name, types);
    // MraidBridge is a private inner class, so reflection needs setAccessible even though the
    // method itself is public.
    method.setAccessible(true);
    final Object[] result = new Object[1];
    Thread thread = new Thread(() -> {
      try {
        result[0] = method.invoke(bridge, (Object[]) args);
      } catch (ReflectiveOperationException ex) {
        throw new AssertionError(ex);
      }
    });
    thread.start();
    // join makes the thread's write to result visible to this thread before it is read.
    thread.join();
    return result[0];
  }

  private static void call(Object bridge, String command, String argument) throws Exception {
    invoke(bridge, "call", command, argument);
    // The command was only posted to the main handler; idling runs it before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
