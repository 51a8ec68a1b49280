/*
 * Drives the Ana SDK's bid flow against TestHost's mock ad and metrics servers. TestHost.startAna
 * initialises the SDK once per JVM as user-1, aged 30, female, so the SDK's singletons carry bids
 * and busy state from one test into the next. Each test therefore works on its own ad unit id. A
 * test calls addBidsToRequest, usually through TestHost.addBids, and then reports the result with
 * onAdRequestCompleted or onAdViewDestroyed. It then checks the auction request that was sent, the
 * targeting and extras on the returned request, and the events that were tracked.
 */
package sh.whisper.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Android classes these tests use, such as Bundle, Activity and the main
 * looper, on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class DfpBidManagerTest {

  @Test
  public void bidsAreAddedToACopyOfTheAdRequest() throws Exception {
    TestHost.startAna();
    // The caller's own targeting, keyword, content URL and publisher-provided id must all reach
    // the request that comes back with the bids.
    PublisherAdRequest own = new PublisherAdRequest.Builder().addCustomTargeting("section", "news")
        .addKeyword("sports").setContentUrl("https://news.example/a").setPublisherProvidedId("ppid-1").build();
    // The server answers with bids a1 and a2, and a1, the first one, is the one placed on the
    // request.
    PublisherAdRequest request = TestHost.addBids("unit-add", own, TestHost.bids("a1", "a2"));

    // Pixel and session requests may arrive in between, so take skips them until it reaches the
    // auction.
    RecordedRequest auction = TestHost.take(TestHost.adServer, "/bids/request/");
    // The uid is the user id that startAna passed to init.
    assertEquals("/bids/request/?uid=user-1", auction.getPath());
    JSONObject body = new JSONObject(auction.getBody().readUtf8());
    assertEquals("unit-add", body.getString("ad_unit"));
    // This is the 500 timeout that addBids passes to addBidsToRequest.
    assertEquals(500, body.getLong("auction_timeout"));
    JSONObject opportunity = body.getJSONObject("opportunity_data");
    // addBids asks with both coordinates at 0, which the SDK reports as an IP-based location.
    assertEquals("ip", opportunity.getString("location_source"));
    assertEquals("28f7fde4c0ae8badc391b5c71819ff59f8444724", opportunity.getString("device_sha1"));
    assertEquals("22c14f311a60486b36f79f3bc962be66", opportunity.getString("device_md5"));
    // This carrier is the operator name that TestHost.start sets on the shadow TelephonyManager,
    // and startAna waits until the SDK has read it.
    assertEquals("TestCarrier", opportunity.getString("carrier"));
    assertEquals("FEMALE", opportunity.getString("gender"));
    assertEquals(30, opportunity.getInt("age"));

    // The bid's own targeting map supplies w_ana_price, the SDK adds the bid id, and the caller's
    // section key stays alongside both.
    Bundle targeting = request.getCustomTargeting();
    assertEquals("a1", targeting.getString("w_ana_bid_id"));
    assertEquals("1.50", targeting.getString("w_ana_price"));
    assertEquals("news", targeting.getString("section"));
    assertTrue(request.getKeywords().contains("sports"));
    assertEquals("https://news.example/a", request.getContentUrl());
    assertEquals("ppid-1", request.getPublisherProvidedId());
    // These extras are what AnaCustomEventBanner later receives, and they tie the ad back to its
    // unit and bid.
    Bundle extras = request.getCustomEventExtrasBundle(AnaCustomEventBanner.class);
    assertEquals("unit-add", extras.getString("ad_unit_id"));
    assertEquals("a1", extras.getString("bid_id"));

    // Any known location, even on the equator, is GPS.
    Ana.getInstance().onAdRequestCompleted("unit-add", true, 0, request);
    // Completing the first request frees the unit, so this second ask is not treated as
    // concurrent; its coordinates are (0, 12.5).
    List<PublisherAdRequest> results = new ArrayList<>();
    // No answer is queued here, so the ad server replies with an empty bid list.
    Ana.getInstance().addBidsToRequest(RuntimeEnvironment.getApplication(), "unit-add", own, 500, 0, 12.5, results::add);
    TestHost.await(() -> !results.isEmpty());
    body = new JSONObject(TestHost.take(TestHost.adServer, "/bids/request/").getBody().readUtf8());
    assertEquals("gps", body.getJSONObject("opportunity_data").getString("location_source"));
  }

  @Test
  public void theCallbackComesOnceWhenBusyOrFailing() throws Exception {
    TestHost.startAna();
    Context app = RuntimeEnvironment.getApplication();
    List<PublisherAdRequest> results = new ArrayList<>();
    // A null request gets its callback at once with null, before any server call, which is why no
    // await is needed.
    Ana.getInstance().addBidsToRequest(app, "unit-once", null, 500, 0, 0, results::add);
    assertEquals(Collections.singletonList(null), results);
    // A null callback must not throw.
    Ana.getInstance().addBidsToRequest(app, "unit-once", new PublisherAdRequest.Builder().build(), 500, 0, 0, null);

    // This request is never completed, so the unit stays busy with c1 while c2 stays open.
    TestHost.addBids("unit-once", new PublisherAdRequest.Builder().build(), TestHost.bids("c1", "c2"));
    PublisherAdRequest busy = new PublisherAdRequest.Builder().build();
    // No answer is queued, and while the unit is busy the same request object comes back without
    // bids.
    assertSame(busy, TestHost.addBids("unit-once", busy, null));
    Ana.getInstance().onAdRequestCompleted("unit-once", true, 0, busy);
    // The auction fails with a 500, yet c2, still open from the first auction, is placed on the
    // request.
    PublisherAdRequest afterFailure = TestHost.addBids("unit-once", new PublisherAdRequest.Builder().build(),
        new MockResponse().setResponseCode(500));
    assertEquals("c2", afterFailure.getCustomTargeting().getString("w_ana_bid_id"));
    // Only one of the calls above is recorded as a concurrent attempt.
    assertEquals(1, TestHost.named(TestHost.trackedEvents(), "ANA Concurrent Requests Attempted").size());
  }

  @Test
  public void aFailedAdRequestIsTrackedAndItsBidComesBack() throws Exception {
    TestHost.startAna();
    // d1 goes onto the request and d2 stays open.
    PublisherAdRequest request = TestHost.addBids("unit-done",
        new PublisherAdRequest.Builder().addCustomTargeting("section", "news").build(), TestHost.bids("d1", "d2"));
    // A failed load with error code 3 hands d1 back and tracks a "No Ad Loaded After Bid" event.
    Ana.getInstance().onAdRequestCompleted("unit-done", false, 3, request);
    // With the auction failing, the returned d1 is picked ahead of d2.
    PublisherAdRequest next = TestHost.addBids("unit-done", new PublisherAdRequest.Builder().build(),
        new MockResponse().setResponseCode(500));
    assertEquals("d1", next.getCustomTargeting().getString("w_ana_bid_id"));
    // An ad unit the SDK never bid for is only tracked, under the event "Bid Manager Not Found".
    Ana.getInstance().onAdRequestCompleted("unit-unknown", true, 0, next);

    // trackedEvents sends ten more events so that the tracker flushes at once.
    List<JSONObject> events = TestHost.trackedEvents();
    JSONObject noAd = TestHost.named(events, "ANA No Ad Loaded After Bid").get(0);
    assertEquals("d1", noAd.getString("object_id"));
    // The error code arrives as a string.
    assertEquals("3", noAd.getString("extra"));
    // extra_json holds the failed request's custom event extras, keyed by the banner's canonical
    // class name, and its custom targeting serialized as a string.
    JSONObject extra = new JSONObject(noAd.getString("extra_json"));
    assertEquals("d1", extra.getJSONObject(AnaCustomEventBanner.class.getCanonicalName()).getString("bid_id"));
    assertTrue(extra.getString("custom_targeting").contains("\"section\":\"news\""));
    assertEquals("unit-unknown", TestHost.named(events, "ANA Bid Manager Not Found").get(0).getString("cohort"));
  }

  @Test
  public void aDestroyedAdViewForgetsItsBids() throws Exception {
    // wonBidExtras starts Ana and returns the extras DFP would hand the banner for a request won
    // by g1.
    Bundle extras = TestHost.wonBidExtras("unit-gone", "g1");
    Ana.getInstance().onAdViewDestroyed("unit-gone");
    assertNull(Ana.getInstance().getBid("unit-gone", "g1"));
    CustomEventBannerListener listener = mock(CustomEventBannerListener.class);
    // Once the bid is forgotten, the banner cannot find it, so it reports an internal error.
    new AnaCustomEventBanner().requestBannerAd(Robolectric.setupActivity(Activity.class), listener, null,
        AdSize.BANNER, null, extras);
    verify(listener).onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
  }
}
