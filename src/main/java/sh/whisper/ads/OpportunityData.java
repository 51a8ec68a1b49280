/*
 * Snapshot of device, user and location data sent in a bid request under opportunity_data, with
 * each field serialized by Gson under its SerializedName key. BidManager.prepareAuction builds a
 * new one for each auction from DeviceIdentity and UserProfile values.
 */
package sh.whisper.ads;

import com.google.gson.annotations.SerializedName;

class OpportunityData {
    @SerializedName("latitude")
    private double latitude;
    @SerializedName("longitude")
    private double longitude;
    @SerializedName("location_source")
    private String locationSource;
    @SerializedName("platform")
    private String platform;
    @SerializedName("aaid")
    private String aaid;
    @SerializedName("device_sha1")
    private String deviceSha1;
    @SerializedName("device_md5")
    private String deviceMd5;
    @SerializedName("limited_ad_tracking")
    private boolean limitedAdTracking;
    @SerializedName("carrier")
    private String carrier;
    @SerializedName("gender")
    private String gender;
    @SerializedName("age")
    private int age;

    /**
     * No-argument constructor leaves every field at its default.
     */
    public OpportunityData() { }

    /**
     * Stores the arguments without checks; null ids or carrier are kept as given.
     */
    OpportunityData(double latitude, double longitude, String locationSource, String platform, String aaid, String deviceSha1, String deviceMd5, boolean limitedAdTrackingEnabled, String carrier, String gender, int age) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.locationSource = locationSource;
        this.platform = platform;
        this.aaid = aaid;
        this.deviceSha1 = deviceSha1;
        this.deviceMd5 = deviceMd5;
        this.limitedAdTracking = limitedAdTrackingEnabled;
        this.carrier = carrier;
        this.gender = gender;
        this.age = age;
    }
}
