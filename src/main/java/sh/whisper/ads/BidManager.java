/*
 * Keeps per-ad-unit bid state for the ANA API in three collections: a cache of unused bids, bids
 * attached to an outgoing ad request (pending), and bids that have won but are not yet invalidated
 * on the server. A subclass fills the shared auctionRequest through prepareAuction, stores the
 * response with addBidsToCache, and moves one cached bid into pendingBids. The ad outcome then
 * flows back through markBidAsWon or onAdRequestCompleted. The subclass sets requestInFlight and
 * requestStartTime; onAdRequestCompleted clears the flag.
 */
package sh.whisper.ads;

import android.content.Context;
import android.os.SystemClock;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sh.whisper.eventtracker.EventTracker;

abstract class BidManager<T> {
    static final String TAG = "AnaBidManager";

    String adUnitId;
    /**
     * Set by the subclass when an auction starts and cleared only in onAdRequestCompleted, so it
     * stays true until the ad request that used the bid finishes.
     */
    boolean requestInFlight;
    long requestStartTime;
    ArrayList<Bid> bidCache = new ArrayList<>();
    HashMap<String, Bid> pendingBids = new HashMap<>();
    HashMap<String, Bid> wonBids = new HashMap<>();
    AnaApiClient api;
    /**
     * Created once per manager and reused for every auction; prepareAuction overwrites its timeout
     * and opportunity data each time.
     */
    BidRequest auctionRequest;
    OpportunityData opportunity;
    EventTracker tracker;

    BidManager(String appName, String adUnitId, AnaApiClient api, EventTracker tracker) {
        this.adUnitId = adUnitId;
        this.api = api;
        this.tracker = tracker;
        auctionRequest = new BidRequest(appName, UserProfile.getInstance().getUserId(), this.adUnitId);
    }

    /**
     * Call this before onAdRequestCompleted for the same bid: removing the id from pendingBids
     * here is what keeps a won bid from being put back into the cache there.
     */
    synchronized void markBidAsWon(String bidId) {
        final Bid bid = pendingBids.remove(bidId);
        if (bid != null) {
            wonBids.put(bid.getBidId(), bid);
            // Every won bid not yet confirmed is sent, not just this one, so bids left over from
            // an earlier failed invalidation are retried with each new win.
            ArrayList<Bid> bidsToInvalidate = new ArrayList<>(wonBids.values());
            AnaLogger.verbose(TAG, "markBidAsWon - Moving bid to win list - ad unit id: " + adUnitId + " bid: " + bid.getBidId() + ". Invalidating " + bidsToInvalidate.size() + " bids.");

            final BidList bidList = new BidList(bidsToInvalidate);
            api.invalidateBids(UserProfile.getInstance().getUserId(), adUnitId, bidList).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (response.isSuccessful()) {
                        // Removes only the ids that were in this request's list; bids won after it
                        // was sent stay in the map.
                        for (Bid b : bidList.getBids()) {
                            wonBids.remove(b.getBidId());
                            AnaLogger.verbose(TAG, "Removing bid from won map: " + b.getBidId());
                        }
                    } else {
                        AnaLogger.error(TAG, "Mark bid as won to ANA failed");
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    AnaLogger.error(TAG, "Mark bid as won to ANA failed");
                }
            });
        } else {
            tracker.trackEventWeaverOnly("ANA Bid Not Found");
            AnaLogger.error(TAG, "markBidAsWon - bid not found - ad unit: " + adUnitId + " bid id: " + bidId);
        }
    }

    synchronized Bid getPendingBid(String bidId) {
        return pendingBids.get(bidId);
    }

    synchronized void onAdRequestCompleted(boolean success, int errorCode, String bidId) {
        // The bid goes back to the front of the cache whether or not the ad loaded, unless
        // markBidAsWon already took it out of pendingBids.
        Bid bid = pendingBids.remove(bidId);
        if (!success && bid != null) {
            // Uptime milliseconds since the subclass started the auction, so it covers both the
            // bid fetch and the ad load.
            long duration = SystemClock.uptimeMillis() - requestStartTime;
            JSONObject extra = buildExtrasJson();
            tracker.trackEventWeaverOnly("ANA No Ad Loaded After Bid",
                                         new Pair<>("cohort", adUnitId),
                                         new Pair<>("object_type", "ANA"),
                                         new Pair<>("object_id", bid.getBidId()),
                                         new Pair<>("placement_id", bid.getPlacementId()),
                                         new Pair<>("domain", bid.getBidderName()),
                                         new Pair<>("extra", String.valueOf(errorCode)),
                                         new Pair<>("duration", String.valueOf(duration)),
                                         new Pair<>("extra_json", extra.toString()));
            AnaLogger.error(TAG, "No ad loaded after ANA bid sent - ad unit id: " + adUnitId + " bid: " + bidId + " code: " + errorCode);
        }

        if (bid != null) {
            AnaLogger.verbose(TAG, "onAdRequestCompleted - ad unit id: " + adUnitId + " - returning bid to cache: " + bid.getBidId());

            bidCache.add(0, bid);
        } else {
            AnaLogger.verbose(TAG, "onAdRequestCompleted - ad unit id: " + adUnitId + " - no active bid found to put back into cache.");
        }
        requestInFlight = false;
    }

    void prepareAuction(Context context, long timeoutInMs, double latitude, double longitude, String locationSource) {
        DeviceIdentity deviceIdentity = DeviceIdentity.getInstance();
        UserProfile user = UserProfile.getInstance();

        // The advertising id lookup may start a background fetch and return null this time; the
        // other device values are whatever DeviceIdentity stored earlier.
        opportunity = new OpportunityData(latitude,
                longitude,
                locationSource,
                "android",
                deviceIdentity.getAdvertisingId(context),
                deviceIdentity.getDeviceSha1(),
                deviceIdentity.getDeviceMd5(),
                deviceIdentity.isLimitAdTrackingEnabled(),
                deviceIdentity.getCarrier(),
                user.getGender().toString(),
                user.getAge());

        auctionRequest.setAuctionTimeout(timeoutInMs);
        auctionRequest.setOpportunityData(opportunity);
    }

    void addBidsToCache(BidResponse bidResponse) {
        // Bids left from the previous auction are dropped, and the response order is kept.
        bidCache.clear();
        final Bid[] bids = bidResponse.getBids();
        AnaLogger.verbose(TAG, "addBidsToCache - ad unit id: " + adUnitId + " count: " + bids.length);
        for (int i = 0; i < bids.length; i++) {
            final Bid bid = bids[i];
            AnaLogger.verbose(TAG, "Received bid: " + bid.getBidId() + " targeting: " + bid.getTargeting() + " value: " + bid.getValue());

            // A bid still in wonBids is awaiting server invalidation, so it is reported and kept
            // out of the cache.
            if (wonBids.containsKey(bid.getBidId())) {
                AnaLogger.error(TAG, "Received a bid that already won - ad unit id: " + adUnitId + " - bid id: " + bid.getBidId());
                tracker.trackEventWeaverOnly("ANA Invalidated Bid Received");
            } else {
                bidCache.add(bid);
            }
        }
    }

    abstract JSONObject buildExtrasJson();
}
