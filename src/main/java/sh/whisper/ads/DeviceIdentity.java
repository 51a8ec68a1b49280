/*
 * Process-wide singleton caching device identifiers that are sent with bid requests: the Play
 * services advertising id and limit-ad-tracking flag, the network carrier name, and SHA-1 and MD5
 * hex hashes of ANDROID_ID. fetchAdvertisingInfo gathers all of them, and getAdvertisingId
 * triggers it lazily while the id is still null. The other getters only return what was last
 * stored, which is null before any fetch.
 */
package sh.whisper.ads;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

class DeviceIdentity {
    private static final DeviceIdentity INSTANCE = new DeviceIdentity();
    private String advertisingId;
    private boolean limitAdTracking;
    private String deviceSha1;
    private String deviceMd5;
    private String carrier;

    private DeviceIdentity() {}

    static DeviceIdentity getInstance() {
        return INSTANCE;
    }

    /**
     * The Play services lookup blocks, so on the main thread it moves to a new thread and this
     * method returns before the fields are set; on any other thread it runs inline and the fields
     * are ready on return.
     */
    void fetchAdvertisingInfo(final Context context) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (info != null) {
                        limitAdTracking = info.isLimitAdTrackingEnabled();
                    }
                    // A second lookup supplies the id; any failure, including a null result here,
                    // is caught and leaves advertisingId unchanged.
                    advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Exception ex) {
                    // failed to fetch advertising id
                }

                // Runs after the try block, so the carrier is read even when the advertising
                // lookup fails.
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    carrier = tm.getNetworkOperatorName();
                }
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            // current thread is main, fork a new thread
            new Thread(runnable).start();
        } else {
            // the current thread is already a background thread, just run the runnable
            runnable.run();
        }

        // Runs on the calling thread whichever branch ran above, recomputing both hashes on every
        // fetch.
        computeDeviceIds(context);
    }

    boolean isLimitAdTrackingEnabled() {
        return limitAdTracking;
    }

    /**
     * Only a null id triggers a fetch, and from the main thread that fetch is asynchronous, so
     * this call can still return null.
     */
    String getAdvertisingId(Context context) {
        if (advertisingId == null) {
            fetchAdvertisingInfo(context);
        }
        return advertisingId;
    }

    String getDeviceSha1() {
        return deviceSha1;
    }

    String getDeviceMd5() {
        return deviceMd5;
    }

    String getCarrier() {
        return carrier;
    }

    private void computeDeviceIds(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Without an ANDROID_ID both hashes keep their previous values, which stay null if never
        // set.
        if(androidId != null) {
            deviceSha1 = sha1(androidId);
            deviceMd5 = md5(androidId);
        }
    }

    private String sha1(String item) {
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-1");
            digester.reset();
            // SHA-1 yields 20 bytes, so the result is 40 lowercase hex digits.
            byte[] hashedId = digester.digest(item.getBytes("UTF-8"));
            return DeviceIdentity.toHex(hashedId);
        } catch (NoSuchAlgorithmException ex) {
            // SHA-1 should always be there
            return null;
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 should always be there
            return null;
        }
    }

    private String md5(String item) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(item.getBytes(), 0, item.length());
            byte[] bytes = digest.digest();

            // Create Hex String
            Formatter formatter = new Formatter();
            // MD5 digests are always 16 bytes, giving 32 hex digits.
            for (int i = 0; i < 16; i++) {
                formatter.format("%02x", bytes[i]);
            }
            String result = formatter.toString();
            formatter.close();
            return result;
        } catch (NoSuchAlgorithmException ex) {
            // MD5 should be found on all Android devices
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuffer hexBuffer = new StringBuffer();
        int nibble = 0;
        int digitsPerByte = 2;

        for(byte byteValue : bytes) {
            nibble = (byteValue >>> 4) & 0x0F;

            // Two passes per byte: the high nibble first, then the update step loads the low
            // nibble; for 0xAB this appends 'a' then 'b'.
            for (int digit = 0; digit < digitsPerByte; nibble = byteValue & 0x0F) {
                if ((nibble >= 0) && (nibble <= 9)) {
                    hexBuffer.append((char)('0' + nibble));
                } else {
                    hexBuffer.append((char)('a' + (nibble - 10)));
                }

                digit++;
            }
        }

        return hexBuffer.toString();
    }
}
