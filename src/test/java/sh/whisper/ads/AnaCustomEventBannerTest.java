/*
 * Tests AnaCustomEventBanner. A good won-bid bundle gives a loaded WebView banner, an invalidate
 * request with the user and ad unit, forwarded lifecycle calls and an "ANA Bid Won" event. Each
 * kind of bad extras fails with its own error code and logs an error event. A won bid whose
 * invalidation the server rejects is sent again with the next won bid, and the response to the
 * second auction's bids is counted once as an invalidated bid received.
 */
package sh.whisper.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnaCustomEventBannerTest {

  @Test
  public void aWonBidShowsAsABanner() throws Exception {
    Bundle extras = TestHost.wonBidExtras("unit-won", "b1");
    Activity activity = Robolectric.setupActivity(Activity.class);
    CustomEventBannerListener listener = mock(CustomEventBannerListener.class);
    AnaCustomEventBanner banner = new AnaCustomEventBanner();
    banner.requestBannerAd(activity, listener, null, AdSize.BANNER, null, extras);

    ArgumentCaptor<View> view = ArgumentCaptor.forClass(View.class);
    verify(listener).onAdLoaded(view.capture());
    WebView webView = (WebView) ((ViewGroup) view.getValue()).getChildAt(0);
    assertEquals("<p>b1</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
    // The invalidation names the user and the ad unit in its query.
    assertEquals("/bids/invalidate/?uid=user-1&ad_unit=unit-won",
        TestHost.take(TestHost.adServer, "/bids/invalidate/").getPath());
    // The banner forwards these three calls to the ad's WebView.
    banner.onPause();
    banner.onResume();
    banner.onDestroy();
    assertTrue(shadowOf(webView).wasOnPauseCalled());
    assertTrue(shadowOf(webView).wasOnResumeCalled());
    assertTrue(shadowOf(webView).wasDestroyCalled());
    JSONObject won = TestHost.named(TestHost.trackedEvents(), "ANA Bid Won").get(0);
    assertEquals("b1", won.getString("object_id"));
    assertEquals("p-b1", won.getString("placement_id"));
  }

  @Test
  public void badExtrasFailAndWonBidsAreInvalidatedUntilTheServerTakesThem() throws Exception {
    TestHost.startAna();
    Activity activity = Robolectric.setupActivity(Activity.class);
    CustomEventBannerListener listener = mock(CustomEventBannerListener.class);
    // Null extras fail with NO_FILL.
    new AnaCustomEventBanner().requestBannerAd(activity, listener, null, AdSize.BANNER, null, null);
    verify(listener).onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    Bundle extras = new Bundle();
    extras.putString("ad_unit_id", "");
    extras.putString("bid_id", "b1");
    new AnaCustomEventBanner().requestBannerAd(activity, listener, null, AdSize.BANNER, null, extras);
    // An empty ad_unit_id fails with INVALID_REQUEST.
    verify(listener).onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
    extras.putString("ad_unit_id", "unit-rules");
    extras.putString("bid_id", "unknown");
    new AnaCustomEventBanner().requestBannerAd(activity, listener, null, AdSize.BANNER, null, extras);
    // A bid id the unit never received fails with INTERNAL_ERROR.
    verify(listener).onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);

    // The server fails to take the first won bid, so it is sent again with the next one and
    // dropped when an auction answers it again.
    PublisherAdRequest first = TestHost.addBids("unit-rules", new PublisherAdRequest.Builder().build(),
        TestHost.bids("w1", "w2"));
    // The 500 answer makes the invalidation of the first won bid fail.
    TestHost.adAnswers.put("/bids/invalidate/", new MockResponse().setResponseCode(500));
    new AnaCustomEventBanner().requestBannerAd(activity, listener, null, AdSize.BANNER, null,
        first.getCustomEventExtrasBundle(AnaCustomEventBanner.class));
    TestHost.take(TestHost.adServer, "/bids/invalidate/");
    Ana.getInstance().onAdRequestCompleted("unit-rules", true, 0, first);
    PublisherAdRequest second = TestHost.addBids("unit-rules", new PublisherAdRequest.Builder().build(),
        TestHost.bids("w1", "w3"));
    // w1 comes back from the second auction but has already been won, so w3 is the bid targeted.
    assertEquals("w3", second.getCustomTargeting().getString("w_ana_bid_id"));
    new AnaCustomEventBanner().requestBannerAd(activity, listener, null, AdSize.BANNER, null,
        second.getCustomEventExtrasBundle(AnaCustomEventBanner.class));
    String invalidated = TestHost.take(TestHost.adServer, "/bids/invalidate/").getBody().readUtf8();
    // The next invalidation carries the retried w1 together with w3.
    assertTrue(invalidated, invalidated.contains("\"w1\"") && invalidated.contains("\"w3\""));

    List<JSONObject> events = TestHost.trackedEvents();
    List<JSONObject> errors = TestHost.named(events, "ANA Custom Event Error");
    // There is one error event per bad-extras call, in order, so the third carries INTERNAL_ERROR.
    assertEquals(3, errors.size());
    assertEquals(String.valueOf(AdRequest.ERROR_CODE_INTERNAL_ERROR), errors.get(2).getString("extra"));
    assertEquals(1, TestHost.named(events, "ANA Invalidated Bid Received").size());
  }
}
