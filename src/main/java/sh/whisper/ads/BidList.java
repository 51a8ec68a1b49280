/*
 * Gson wrapper that sends a list of Bid objects as {"bids": [...]}, used as the JSON body of the
 * invalidate-bids request.
 */
package sh.whisper.ads;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

class BidList {
    @SerializedName("bids")
    private ArrayList<Bid> bids;

    BidList(ArrayList<Bid> bids) {
        this.bids = bids;
    }

    ArrayList<Bid> getBids() {
        return bids;
    }
}
