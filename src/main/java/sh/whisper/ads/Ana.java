/*
 * Holds the single process-wide entry point that must be initialised once before any bidding call,
 * and keeps one bid manager per ad unit id. The init method checks its inputs, configures the API
 * client, event tracker, device identity and user profile, then starts an asynchronous session
 * request. That request sets the shared viewability delay and loads each returned cookie-sync URL
 * in its own WebView. Bid managers are created lazily by addBidsToRequest, looked up by the
 * request-completion, bid-lookup and bid-won calls, and dropped when the ad view is destroyed. A
 * missing manager is reported as a tracked event rather than an exception.
 */
package sh.whisper.ads;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sh.whisper.eventtracker.EventTracker;

public class Ana {

  /**
   * Created eagerly when the class loads, so getInstance never returns null and needs no locking.
   */
  private static final Ana instance = new Ana();
  /**
   * Captured during init and reused for the session request and for every bid manager created
   * afterwards.
   */
  private String packageName;
  /**
   * Set only after every check and setup step in init has passed; checkInitialized relies on it to
   * reject early calls.
   */
  private boolean initialized;
  /**
   * Keyed by ad unit id, which notifyBid and getBid receive under the name cohortName, so both
   * must pass the same string.
   */
  private HashMap<String, BidManager> bidManagers = new HashMap<>();

  public static Ana getInstance() {
    return instance;
  }

  /**
   * A second call returns at once and ignores its new arguments, even if they differ. A null
   * context, an empty user id or a missing string resource throws and leaves initialized false, so
   * init can be called again. packageName is assigned before the user id check, so it may already
   * be set after such a failed call.
   */
  public synchronized void init(Context context, String userId, String environment, int age, UserGender gender) {
    if (initialized) {
      return;
    }
    if (context == null) {
      throw new IllegalArgumentException("Context is null.");
    }
    // Only the application context is kept, because the same context is later handed to the
    // tracker, the device identity lookup and the cookie-sync WebViews.
    context = context.getApplicationContext();
    packageName = context.getPackageName();
    if (TextUtils.isEmpty(userId)) {
      throw new IllegalArgumentException("userID is null or empty.");
    }
    // getIdentifier returns 0 when no string resource with that name exists in this package, which
    // is the case checked next.
    int apiKeyResourceId = context.getResources().getIdentifier("ana_api_key", "string", context.getPackageName());
    if (apiKeyResourceId == 0) {
      throw new IllegalStateException("String resource 'ana_api_key' not found.");
    }
    AnaAdView.init(environment);
    // The version name is optional: if the package lookup fails or returns nothing, the API
    // client's publisher version is left untouched.
    String publisherVersion = null;
    PackageManager packageManager = context.getPackageManager();
    if (packageManager != null) {
      try {
        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        if (packageInfo != null) {
          publisherVersion = packageInfo.versionName;
        }
      } catch (PackageManager.NameNotFoundException e) {
        // do nothing
      }
    }
    if (publisherVersion != null) {
      AnaApiClient.getInstance().setPublisherVersion(publisherVersion);
    }
    EventTracker.getInstance().init(context, userId);
    AnaApiClient.getInstance().setApiKey(context.getResources().getString(apiKeyResourceId));
    DeviceIdentity.getInstance().fetchAdvertisingInfo(context);
    UserProfile.getInstance().setProfile(userId, age, gender);
    // The flag is set before syncCookies starts. The session request completes asynchronously, so
    // init returns before any cookie sync has begun.
    initialized = true;
    syncCookies(context);
  }

  /**
   * Exactly zero for both coordinates means no position is known, so the location type is "ip".
   * For example, (0, 0) gives "ip", while (0, 1.5) or (37.7, -122.4) gives "gps". The cast holds
   * because getOrCreateBidManager is the only place that puts into the map, and it only ever
   * creates DfpBidManager.
   */
  public void addBidsToRequest(Context c, String adUnitId, PublisherAdRequest r, int timeoutMs, double lat, double lon,
      ValueCallback<PublisherAdRequest> callback) {
    checkInitialized();
    String locationType = (lat == 0 && lon == 0) ? "ip" : "gps";
    ((DfpBidManager) getOrCreateBidManager(adUnitId))
        .addBidsToRequest(c, r, timeoutMs, lat, lon, locationType, callback);
  }

  /**
   * The bid id comes from the request's custom targeting. A null request or a missing key passes
   * null to the manager.
   */
  public void onAdRequestCompleted(String adUnitId, boolean success, int errorCode, PublisherAdRequest adRequest) {
    checkInitialized();
    BidManager bidManager = bidManagers.get(adUnitId);
    if (bidManager != null) {
      bidManager.onAdRequestCompleted(success, errorCode, getBidIdFromRequest(adRequest));
    } else {
      EventTracker.getInstance()
          .trackEventWeaverOnly("ANA Bid Manager Not Found", new Pair<>("cohort", adUnitId));
    }
  }

  /**
   * Removing the manager means the next addBidsToRequest for the same id starts with a fresh
   * manager.
   */
  public void onAdViewDestroyed(String adUnitId) {
    checkInitialized();
    BidManager bidManager = bidManagers.remove(adUnitId);
    if (bidManager != null) {
      AnaLogger.verbose("Ana", "Removed bid manager object from map");
    } else {
      EventTracker.getInstance()
          .trackEventWeaverOnly("ANA Bid Manager Not Found", new Pair<>("cohort", adUnitId));
    }
  }

  /**
   * Package-private: used by the banner custom event once the bid it is rendering has been picked.
   */
  void notifyBid(String cohortName, String bidId) {
    BidManager bidManager = bidManagers.get(cohortName);
    if (bidManager != null) {
      bidManager.markBidAsWon(bidId);
    } else {
      EventTracker.getInstance()
          .trackEventWeaverOnly("ANA Bid Manager Not Found", new Pair<>("cohort", cohortName));
    }
  }

  /**
   * Returns null in two cases: when no manager exists for the id, and when the manager has no
   * pending bid with that id.
   */
  Bid getBid(String cohortName, String bidId) {
    Bid bid = null;
    BidManager bidManager = bidManagers.get(cohortName);
    if (bidManager != null) {
      bid = bidManager.getPendingBid(bidId);
    } else {
      EventTracker.getInstance()
          .trackEventWeaverOnly("ANA Bid Manager Not Found", new Pair<>("cohort", cohortName));
    }
    return bid;
  }

  /**
   * Runs once per successful init, using the user id stored by UserProfile during init.
   */
  private void syncCookies(final Context context) {
    Call<SessionResponse> call = AnaApiClient.getInstance()
        .initSession(UserProfile.getInstance().getUserId(), packageName);
    call.enqueue(new Callback<SessionResponse>() {
      @Override public void onResponse(Call<SessionResponse> call, Response<SessionResponse> response) {
        if (response.isSuccessful()) {
          SessionResponse sessionResponse = response.body();
          // A successful response is expected to carry a body. Its wait time replaces
          // ViewabilityTracker's static delay for every view that becomes visible afterwards.
          ViewabilityTracker.setVisibilityDelay(sessionResponse.getViewedWaitTime());

          if (sessionResponse.getUrls() != null) {
            for (String urlString : sessionResponse.getUrls()) {
              EventTracker.getInstance().trackEventWeaverOnly("ANA Cookie Sync Started");
              // Each URL gets its own WebView, which destroys itself when its page finishes
              // loading.
              WebView webView =  new WebView(context);
              //need web client to track when done
              webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                  super.onPageStarted(view, url, favicon);
                  AnaLogger.verbose("Ana", "ANA cookie sync - onPageStarted: " + url);
                }

                @Override public void onPageFinished(WebView view, String url) {
                  super.onPageFinished(view, url);
                  EventTracker.getInstance().trackEventWeaverOnly("ANA Cookie Sync Finished");
                  AnaLogger.verbose("Ana", "ANA cookie sync - onPageFinished: " + url);
                  view.destroy();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                  super.onReceivedError(view, errorCode, description, failingUrl);
                  reportCookieSyncError(errorCode, description, failingUrl);
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                  super.onReceivedHttpError(view, request, errorResponse);
                  // The request URL may be null, so the literal "null" is logged in its place.
                  String url = request.getUrl() == null ? "null" : request.getUrl().toString();
                  reportCookieSyncError(errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), url);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                  super.onReceivedSslError(view, handler, error);
                  reportCookieSyncError(error.getPrimaryError(), error.toString(), error.getUrl());
                }

                // Only the numeric code reaches the tracked event; the description and URL go only
                // to the log.
                private void reportCookieSyncError(int errorCode, String description, String failingUrl) {
                  AnaLogger.error("Ana", "ANA cookie sync error - code: " + errorCode + " message: " + description
                      + " url: " + failingUrl);
                  EventTracker.getInstance().trackEventWeaverOnly("ANA Cookie Sync Error",
                      new Pair<>("object_type", "ANA"),
                      new Pair<>("extra", String.valueOf(errorCode)));
                }
              });
              webView.loadUrl(urlString);
            }
          }
        } else {
          // On a non-2xx reply no cookie sync happens and the viewability delay keeps its previous
          // value, 500 ms by default.
          AnaLogger.error("Ana", "Session init failed: " + response.code());
        }
      }

      @Override public void onFailure(Call<SessionResponse> call, Throwable t) {
        AnaLogger.error("Ana", "Session init failed: " + t);
      }
    });
  }

  /**
   * Creates the manager on first use for an ad unit id and returns the same instance on every
   * later call until onAdViewDestroyed removes it.
   */
  private BidManager getOrCreateBidManager(String cohortName) {
    BidManager bidManager = bidManagers.get(cohortName);
    if (bidManager == null) {
      bidManager = new DfpBidManager(packageName, cohortName,
          AnaApiClient.getInstance(), EventTracker.getInstance());
      bidManagers.put(cohortName, bidManager);
    }
    return bidManager;
  }

  private String getBidIdFromRequest(PublisherAdRequest r) {
    String bidId = null;
    Bundle bundle = (r != null) ? r.getCustomTargeting() : null;
    if (bundle != null) {
      // Reads the bid id from the "w_ana_bid_id" custom targeting key.
      bidId = bundle.getString("w_ana_bid_id");
    }
    return bidId;
  }

  private void checkInitialized() {
    if (!initialized) {
      throw new IllegalStateException("Must call init first.");
    }
  }
}
