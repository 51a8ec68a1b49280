/*
 * Adds a bid from the ANA API to a DFP PublisherAdRequest before it is sent. addBidsToRequest runs
 * one auction at a time, stores the request and callback, and asks the API for bids. When that
 * call returns or fails, the first cached bid moves to pendingBids and is copied into a rebuilt
 * request as custom targeting and AnaCustomEventBanner extras, and the callback receives that
 * request. A non-null callback is always handed a request back, the original one when inputs are
 * missing, an auction is already running or no bid is cached.
 */
package sh.whisper.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.webkit.ValueCallback;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sh.whisper.eventtracker.EventTracker;

class DfpBidManager extends BidManager<PublisherAdRequest> {

    /**
     * Holds the caller's request until a bid is added, then the rebuilt request; buildExtrasJson
     * reads whichever is current.
     */
    private PublisherAdRequest adRequest;
    private ValueCallback<PublisherAdRequest> callback;

    DfpBidManager(String appName, String adUnitId, AnaApiClient api, EventTracker tracker) {
        super(appName, adUnitId, api, tracker);
    }

    synchronized void addBidsToRequest(final Context context,
                                       PublisherAdRequest adRequest,
                                       final int auctionTimeoutMs,
                                       final double latitude,
                                       final double longitude,
                                       final String locationSource,
                                        ValueCallback<PublisherAdRequest> callback) {
        // All three are required; a non-null callback still receives the untouched request so the
        // ad load can proceed.
        if (context == null || adRequest == null || callback == null) {
            Log.e(TAG + "Dfp", "Context, PublisherAdRequest, and ValueCallback must not be null");
            if (callback != null) {
                callback.onReceiveValue(adRequest);
            }
            return;
        }

        // requestInFlight stays set until onAdRequestCompleted, so a second call before the
        // previous ad finishes takes the else branch.
        if (!requestInFlight) {
            // Forward DFP's request to ANA and wait for response
            requestInFlight = true;
            requestStartTime = SystemClock.uptimeMillis();
            this.adRequest = adRequest;
            this.callback = callback;

            prepareAuction(context, auctionTimeoutMs, latitude, longitude, locationSource);

            Call<BidResponse> bidCall = api.requestBids(UserProfile.getInstance().getUserId(), auctionRequest);
            bidCall.enqueue(new Callback<BidResponse>() {
                @Override
                public void onResponse(Call<BidResponse> call, Response<BidResponse> response) {
                    if (response.isSuccessful()) {
                        AnaLogger.verbose(TAG + "Dfp", "Fetch bids from ANA done");
                        // Replaces the cache only on success; after an error response, bids still
                        // cached from the last auction are used.
                        addBidsToCache(response.body());
                    } else {
                        AnaLogger.error(TAG + "Dfp", "Fetch bids from ANA failed");
                    }

                    addBidToAdRequest();

                    if (DfpBidManager.this.callback != null) {
                        DfpBidManager.this.callback.onReceiveValue(DfpBidManager.this.adRequest);
                    }
                }

                @Override
                public void onFailure(Call<BidResponse> call, Throwable t) {
                    AnaLogger.error(TAG + "Dfp", "Fetch bids failure: " + t.getMessage());

                    // Network failures take the same path: attach any cached bid, then hand the
                    // request on.
                    addBidToAdRequest();

                    if (DfpBidManager.this.callback != null) {
                        DfpBidManager.this.callback.onReceiveValue(DfpBidManager.this.adRequest);
                    }
                }
            });

        } else {
            AnaLogger.error(TAG + "Dfp", "Skipping addBidsToRequest because ANA is busy");
            EventTracker.getInstance().trackEventWeaverOnly("ANA Concurrent Requests Attempted", new Pair<>("cohort", adUnitId));
            // allow the ad request to continue
            callback.onReceiveValue(adRequest);
        }
    }

    /**
     * Returns a JSON object with the AnaCustomEventBanner extras under that class's canonical name
     * and, when present, the request's custom targeting as a JSON string under custom_targeting;
     * BidManager.onAdRequestCompleted attaches it to its no-ad event.
     */
    @Override
    protected JSONObject buildExtrasJson() {
        JSONObject extra = new JSONObject();
        if (adRequest != null) {
            addExtrasBundle(adRequest, extra, AnaCustomEventBanner.class);

            Bundle bundle = adRequest.getCustomTargeting();
            if (bundle != null) {
                if (extra == null) {
                    extra = new JSONObject();
                }

                JSONObject customTargeting = new JSONObject();
                try {
                    for (String key : bundle.keySet()) {
                        customTargeting.put(key, bundle.get(key));
                    }

                    extra.put("custom_targeting", customTargeting.toString());
                } catch (JSONException ex) {
                    AnaLogger.error(TAG + "Dfp", "getCustomTargetingExtraJson ex: " + ex);
                }
            }
        }

        return extra;
    }

    private void addExtrasBundle(PublisherAdRequest adRequest, JSONObject extra, Class customEventClass) {
        JSONObject bundleJson = new JSONObject();
        Bundle bundle = adRequest.getCustomEventExtrasBundle(customEventClass);
        try {
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    bundleJson.put(key, bundle.get(key));
                }
            }

            // The class key is written even when the bundle is missing, holding an empty object.
            extra.put(customEventClass.getCanonicalName(), bundleJson);

        } catch (JSONException ex) {
            AnaLogger.error(TAG + "Dfp", "JSON ex: " + ex);
        }
    }

    private void addBidToAdRequest() {
        // With an empty cache the stored request is left as the caller passed it.
        if (bidCache.size() > 0) {
            PublisherAdRequest.Builder builder = buildRequestBuilder(adRequest);

            // Takes the front bid, which may be one that onAdRequestCompleted returned, and moves
            // it to pendingBids so a later win or completion can find it by id.
            Bid bid = bidCache.remove(0);

            pendingBids.put(bid.getBidId(), bid);

            AnaLogger.verbose(TAG + "Dfp", "addBidToAdRequest - ad unit id: " + adUnitId + " - bid id: " + bid.getBidId() + " bids remaining: " + bidCache.size());

            Bundle customEventBundle = new Bundle();
            customEventBundle.putString("ad_unit_id", adUnitId);
            customEventBundle.putString("bid_id", bid.getBidId());
            // Carries the ad unit and bid ids in the AnaCustomEventBanner extras of the rebuilt
            // request.
            builder.addCustomEventExtrasBundle(AnaCustomEventBanner.class, customEventBundle);

            try {
                // w_ana_bid_id identifies the bid in targeting, followed by each key and string
                // value from the bid's own targeting object.
                builder.addCustomTargeting("w_ana_bid_id", bid.getBidId());
                for (String key : bid.getTargeting().keySet()) {
                    // Add each of the targeting key/values to the custom targeting of the DFP call
                    String val = bid.getTargeting().get(key).getAsString();
                    builder.addCustomTargeting(key, val);
                    AnaLogger.verbose(TAG + "Dfp", "Adding targeting - " + key + " : " + val);
                }
            } catch (Exception ex) {
                // A failure stops adding further targeting keys, but the request is still rebuilt
                // with the keys already added.
                AnaLogger.error(TAG + "Dfp", ex.toString());
            }

            // Replaces the caller's original request; the callback and buildExtrasJson see this
            // one.
            adRequest = builder.build();
        } else {
            AnaLogger.verbose(TAG + "Dfp", "addBidToAdRequest - ad unit id: " + adUnitId + " - No bids in cache");
        }
    }

    /**
     * A new builder starts empty, so the request is copied field by field: custom targeting,
     * keywords, birthday, content URL, gender, location and publisher provided id. Only String and
     * List targeting values carry over, and custom event extras from the old request are not
     * copied.
     */
    private PublisherAdRequest.Builder buildRequestBuilder(PublisherAdRequest adRequest) {
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();

        Bundle existingCustomTargeting = adRequest.getCustomTargeting();
        if (existingCustomTargeting != null) {
            for (String s : existingCustomTargeting.keySet()) {
                Object ct = existingCustomTargeting.get(s);
                if (ct instanceof String) {
                    builder.addCustomTargeting(s, (String) ct);
                } else if (ct instanceof List) {
                    builder.addCustomTargeting(s, (List<String>) ct);
                }
            }
        }

        for (String keyword : adRequest.getKeywords()) {
            builder.addKeyword(keyword);
        }

        builder.setBirthday(adRequest.getBirthday());
        if (adRequest.getContentUrl() != null) {
            builder.setContentUrl(adRequest.getContentUrl());
        }

        builder.setGender(adRequest.getGender());
        if (adRequest.getLocation() != null) {
            builder.setLocation(adRequest.getLocation());
        }

        if (adRequest.getPublisherProvidedId() != null) {
            // A publisher provided id is reported to the tracker each time it is copied.
            tracker.trackEventWeaverOnly("ANA Using Publisher Provided ID", new Pair<>("extra", adRequest.getPublisherProvidedId()));
            builder.setPublisherProvidedId(adRequest.getPublisherProvidedId());
        }

        return builder;
    }

}
