/*
 * Gson-serialized body of a bid request, naming the app, user, ad unit, auction timeout,
 * opportunity data and optional test parameters under snake_case keys.
 */
package sh.whisper.ads;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

class BidRequest {
    private static JsonObject defaultTestParams;

    @SerializedName("app_name")
    private String appName;
    @SerializedName("uid")
    private String uid;
    @SerializedName("ad_unit")
    private String adUnit;
    @SerializedName("auction_timeout")
    private long auctionTimeout;
    @SerializedName("opportunity_data")
    private OpportunityData opportunityData;
    @SerializedName("test_params")
    private JsonObject testParams;

    /**
     * No-argument constructor leaves every field at its default.
     */
    public BidRequest() {}
    BidRequest(String appName, String userId, String adUnitId) {
        this.appName = appName;
        this.uid = userId;
        this.adUnit = adUnitId;
        this.testParams = BidRequest.defaultTestParams;
    }

    void setAuctionTimeout(long auctionTimeout) {
        this.auctionTimeout = auctionTimeout;
    }

    void setOpportunityData(OpportunityData opportunity) {
        this.opportunityData = opportunity;
        // Copies the static defaultTestParams again, so a reused request picks up whatever value
        // it holds when each auction is prepared.
        this.testParams = BidRequest.defaultTestParams;
    }
}
