/*
 * Gson-mapped bid response whose bids array comes from the "bids" key.
 */
package sh.whisper.ads;

import com.google.gson.annotations.SerializedName;

class BidResponse {
    @SerializedName("bids")
    private Bid[] bids;

    Bid[] getBids() {
        return bids;
    }
}
