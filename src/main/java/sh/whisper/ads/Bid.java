/*
 * Gson model of one bid from the API, mapping each JSON key given in SerializedName onto a field
 * and exposing the values through package-private getters. The creative and the impression, view
 * and click pixel arrays carry the AnaApiClient.GsonExclude marker. Two bids are equal when their
 * bid ids match.
 */
package sh.whisper.ads;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

class Bid {

  @SerializedName("bid_id")
  private String bidId;

  /**
   * Whole-number value, as parsed by Gson into an int.
   */
  @SerializedName("value")
  private int value;

  @SerializedName("targeting")
  private JsonObject targeting;

  @SerializedName("creative")
  @AnaApiClient.GsonExclude
  private String creative;

  @SerializedName("bidder_name")
  private String bidderName;

  @SerializedName("placement_id")
  private String placementId;

  @SerializedName("impression_pixels")
  @AnaApiClient.GsonExclude
  private String[] impressionPixels;

  @SerializedName("view_pixels")
  @AnaApiClient.GsonExclude
  private String[] viewPixels;

  @SerializedName("click_pixels")
  @AnaApiClient.GsonExclude
  private String[] clickPixels;

  String getBidId() {
    return bidId;
  }

  int getValue() {
    return value;
  }

  JsonObject getTargeting() {
    return targeting;
  }

  String getCreative() {
    return creative;
  }

  String getBidderName() {
    return bidderName;
  }

  String getPlacementId() {
    return placementId;
  }

  String[] getImpressionPixels() {
    return impressionPixels;
  }

  String[] getViewPixels() {
    return viewPixels;
  }

  String[] getClickPixels() {
    return clickPixels;
  }

  @Override
  public boolean equals(Object obj) {
    // Compares only bid ids. It throws NullPointerException when this bid's id is null.
    return obj instanceof Bid && bidId.equals(((Bid) obj).bidId);
  }
}
