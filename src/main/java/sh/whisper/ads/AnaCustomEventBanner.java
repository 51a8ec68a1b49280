/*
 * Acts as a Google Mobile Ads mediation custom event that renders a bid already won for an ad
 * unit. The mediation layer calls requestBannerAd with a server bundle holding the ad unit id and
 * bid id. The bid is fetched from Ana, a "Bid Won" event is recorded, the bid is marked won, and
 * an AnaAdView is built and handed to the listener. Pause, resume and destroy are forwarded to
 * that view once it exists. Every failure notifies the listener with an AdRequest error code and
 * records a tracked error event.
 */
package sh.whisper.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import sh.whisper.eventtracker.EventTracker;

public class AnaCustomEventBanner implements CustomEventBanner {

  /**
   * Stored before any check so that reportFailure can notify it from every early return.
   */
  private CustomEventBannerListener listener;
  /**
   * Stays null until a bid has been rendered; the lifecycle methods do nothing while it is null.
   */
  private AnaAdView adView;

  /**
   * Any throwable is recorded with its message and then rethrown unchanged, so the mediation layer
   * still sees it.
   */
  @Override
  public void requestBannerAd(Context context, CustomEventBannerListener listener, String label, AdSize adSize,
      MediationAdRequest mediationAdRequest, Bundle customEventExtra) {
    try {
      this.listener = listener;
      AnaLogger.verbose("AnaCustomEventBanner", "AnaCustomEventBanner called");
      // A missing bundle is treated as no fill. Missing ids are treated as an invalid request.
      if (customEventExtra == null) {
        reportFailure(AdRequest.ERROR_CODE_NO_FILL, "No custom event bundle received.", null, null);
        return;
      }
      String adUnitId = customEventExtra.getString("ad_unit_id");
      String bidId = customEventExtra.getString("bid_id");
      if (TextUtils.isEmpty(adUnitId)
          || TextUtils.isEmpty(bidId)) {
        reportFailure(AdRequest.ERROR_CODE_INVALID_REQUEST, "Received empty ad unit id or bid id.", adUnitId, bidId);
        return;
      }
      AnaLogger.verbose("AnaCustomEventBanner",
          "requestBannerAd - adUnitId: " + adUnitId + " bid id: " + bidId);
      // The won event is tracked before the null check, so it is sent even when the bid cannot be
      // found, with "null" as placement and domain.
      Bid bid = Ana.getInstance().getBid(adUnitId, bidId);
      EventTracker.getInstance()
          .trackEventWeaverOnly("ANA Bid Won", new Pair<>("cohort", adUnitId),
              new Pair<>("object_type", "ANA"),
              new Pair<>("object_id", bidId),
              new Pair<>("placement_id", (bid != null) ? bid.getPlacementId() : "null"),
              new Pair<>("domain", (bid != null) ? bid.getBidderName() : "null")
              );
      if (bid == null) {
        reportFailure(AdRequest.ERROR_CODE_INTERNAL_ERROR, "Failed to find winning bid.", adUnitId, bidId);
        return;
      }
      // The bid is marked won in its manager before the view is built.
      Ana.getInstance().notifyBid(adUnitId, bidId);
      // The ad size is converted to pixels for this context; the listener is passed on so the view
      // can report its own events.
      adView = new AnaAdView(context,
          adSize.getWidthInPixels(context),
          adSize.getHeightInPixels(context),
          adUnitId,
          bid, this.listener, false, new NativeFeatureManager(context));
      this.listener.onAdLoaded(adView.getView());
    } catch (Throwable throwable) {
      EventTracker.getInstance().trackEventWeaverOnly("ANA Custom Event Exception",
          new Pair<>("extra", throwable.getMessage()));
      throw throwable;
    }
  }

  @Override
  public void onDestroy() {
    if (adView != null) {
      adView.destroy();
    }
  }

  @Override
  public void onPause() {
    if (adView != null) {
      adView.pause();
    }
  }

  @Override
  public void onResume() {
    if (adView != null) {
      adView.resume();
    }
  }

  /**
   * adUnitId and bidId may be null here, for example on the missing-bundle path, and are sent into
   * the event as they are.
   */
  private void reportFailure(int dfpErrorReason, String message, String adUnitId, String bidId) {
    AnaLogger.error("AnaCustomEventBanner", "onAdFailedToLoad: " + dfpErrorReason + " - " + message);
    if (listener != null) {
      AnaLogger.error("AnaCustomEventBanner", "Calling CustomEventBannerListener.onAdFailedToLoad");
      listener.onAdFailedToLoad(dfpErrorReason);
    }
    EventTracker.getInstance().trackEventWeaverOnly("ANA Custom Event Error",
        new Pair<>("cohort", adUnitId),
        new Pair<>("object_type", "ANA"),
        new Pair<>("object_id", bidId),
        new Pair<>("extra", String.valueOf(dfpErrorReason)));
  }
}
