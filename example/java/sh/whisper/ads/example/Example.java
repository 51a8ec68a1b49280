/*
 * Runs the SDK end to end under Robolectric the way a host app would. It sets device properties
 * and an ANDROID_ID, initializes Ana, and asks Ana to add bids to a PublisherAdRequest. In the
 * callback it plays the ad server's part by handing the request's custom event extras to
 * AnaCustomEventBanner. runClock advances main-looper time between phases so that posted work and
 * timers run. The activity, layout and banner fields carry state from run into loadAd's listener
 * and back, where the banner is paused, resumed and destroyed before onAdViewDestroyed.
 */
package sh.whisper.ads.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import sh.whisper.ads.Ana;
import sh.whisper.ads.AnaCustomEventBanner;
import sh.whisper.ads.UserGender;

/**
 * The example host app, run by Robolectric: it starts the SDK as a publisher's app does and plays
 * DFP's part for an ad request that an Ana bid wins, printing what each call gave.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  private static final String AD_UNIT = "example-banner";

  private Activity activity;
  private FrameLayout layout;
  private AnaCustomEventBanner banner;

  @Test
  public void run() throws Exception {
    // What a device sets.
    System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Example Build)");
    System.setProperty("java.vm.name", "Dalvik");
    activity = Robolectric.setupActivity(Activity.class);
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1d7e6b5a40");
    layout = new FrameLayout(activity);
    activity.setContentView(layout);

    // The ana.base_url system property overrides the default environment, which init receives as
    // the base URL for creatives.
    String environment = System.getProperty("ana.base_url", "https://ads.example/");
    Ana.getInstance().init(activity.getApplication(), "example-user", environment, 29, UserGender.MALE);
    print("Ana.init: user example-user, environment " + environment);
    // Advances the main looper by one second, so any work init posted there runs before bids are
    // requested.
    runClock(Duration.ofSeconds(1));

    PublisherAdRequest request = new PublisherAdRequest.Builder()
        .addCustomTargeting("section", "news")
        .addKeyword("sports")
        .build();
    print("addBidsToRequest for " + AD_UNIT + ", targeting " + request.getCustomTargeting());
    // The callback may only run once the clock advances below, so banner stays null until loadAd
    // runs inside runClock.
    Ana.getInstance().addBidsToRequest(activity, AD_UNIT, request, 1000, 0, 0, new ValueCallback<PublisherAdRequest>() {
      @Override
      public void onReceiveValue(PublisherAdRequest withBids) {
        loadAd(withBids);
      }
    });
    // The viewability delay and the 20 s event flush.
    runClock(Duration.ofSeconds(25));

    // banner is still null if loadAd returned early for lack of Ana extras or the callback never
    // ran, and then the lifecycle calls are skipped.
    if (banner != null) {
      banner.onPause();
      print("banner paused");
      banner.onResume();
      print("banner resumed");
      banner.onDestroy();
      print("banner destroyed");
    }
    // Called whether or not an ad was shown.
    Ana.getInstance().onAdViewDestroyed(AD_UNIT);
    print("onAdViewDestroyed " + AD_UNIT);
    // Twenty-one seconds lets one more 20 s flush interval pass after the ad view is destroyed.
    runClock(Duration.ofSeconds(21));
  }

  /**
   * What DFP does with the request: here the Ana line item wins, so its custom event shows the ad.
   */
  private void loadAd(final PublisherAdRequest withBids) {
    print("callback: targeting " + withBids.getCustomTargeting());
    // Returns null when no extras were added for AnaCustomEventBanner, which is how this code
    // tells that no Ana bid was attached.
    Bundle extras = withBids.getCustomEventExtrasBundle(AnaCustomEventBanner.class);
    print("custom event extras " + extras);
    if (extras == null) {
      // Reports the request as failed; 3 matches AdRequest.ERROR_CODE_NO_FILL.
      Ana.getInstance().onAdRequestCompleted(AD_UNIT, false, 3, withBids);
      print("no Ana bid: onAdRequestCompleted(failure)");
      return;
    }
    // Kept in a field so run can drive the banner's lifecycle after the clock has run.
    banner = new AnaCustomEventBanner();
    banner.requestBannerAd(activity, new CustomEventBannerListener() {
      @Override
      public void onAdLoaded(View view) {
        // Attaching the view to a window is what fires the bid's impression pixels in AnaAdView.
        layout.addView(view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The width and height are the pixel sizes AnaAdView set on its container.
        print("onAdLoaded: " + view.getClass().getSimpleName() + " " + params.width + "x" + params.height + " px");
        // AnaAdView adds the WebView before the close control, so the WebView is child 0.
        WebView webView = (WebView) ((ViewGroup) view).getChildAt(0);
        // The shadow records the last loadDataWithBaseURL call, which AnaAdView makes with the
        // environment as the base URL and the bid's creative as the data.
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView).getLastLoadDataWithBaseURL();
        print("the WebView loaded, at " + loaded.baseUrl + ": " + loaded.data);
      }

      @Override
      public void onAdFailedToLoad(int errorCode) {
        print("onAdFailedToLoad " + errorCode);
      }

      @Override
      public void onAdOpened() {
        print("onAdOpened");
      }

      @Override
      public void onAdClicked() {
        print("onAdClicked");
      }

      @Override
      public void onAdClosed() {
        print("onAdClosed");
      }

      @Override
      public void onAdLeftApplication() {
        print("onAdLeftApplication");
      }
    }, "Ana", AdSize.BANNER, null, extras);
    // Success is reported once requestBannerAd returns, whichever listener method it called.
    Ana.getInstance().onAdRequestCompleted(AD_UNIT, true, 0, withBids);
    print("onAdRequestCompleted(success)");
  }

  /**
   * Lets the device's clock run, 100 ms at a time, with time for the network between steps.
   */
  private static void runClock(Duration duration) throws InterruptedException {
    // Works in 100 ms steps, so 25 s is 250 steps, about 2.5 s of real sleep; a duration that is
    // not a multiple of 100 ms is rounded up to the next step.
    for (long ms = 0; ms < duration.toMillis(); ms += 100) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      // Network callbacks run on real background threads, which the paused looper does not drive.
      // The short sleep lets them progress, and anything they post to the main looper runs on the
      // next step.
      Thread.sleep(10);
    }
  }

  private static void print(String step) {
    System.out.println("[example] " + step);
  }
}
