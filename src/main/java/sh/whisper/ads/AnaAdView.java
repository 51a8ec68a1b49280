/*
 * Builds the ad view for one won bid: a FrameLayout of the bid's pixel size holding a
 * JavaScript-enabled WebView and a hidden close control, with the creative loaded at the static
 * environment base URL. The bid's impression pixels fire on the first attach to a window, and its
 * view pixels fire when ViewabilityTracker reports the view as viewed. The creative calls back
 * through MraidBridge off the main thread. Those calls are posted to runCommand on the main
 * handler, which resizes, expands or closes the container, updates AdSettings or hands off to
 * NativeFeatureManager. expand and close share state, the saved parent, its index and the saved
 * orientation, so that close can undo an expansion.
 */
package sh.whisper.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a won bid's creative in a WebView, fires the bid's pixels and carries the creative's MRAID
 * calls to NativeFeatureManager and AdSettings. Views are only touched on the main thread.
 */
class AnaAdView {
  private static final String TAG = "AnaAdView";

  /**
   * The base URL every creative is loaded at, so a relative mraid.js resolves against it.
   */
  private static String environment;
  /**
   * One client shared by every instance, so all pixel requests use the same connection pool and
   * dispatcher threads.
   */
  private static final OkHttpClient pixelClient = new OkHttpClient();

  private final Context context;
  /**
   * widthPx and heightPx are the default size that close restores.
   */
  private final int widthPx;
  private final int heightPx;
  private final String adUnitId;
  private final Bid bid;
  private final CustomEventBannerListener listener;
  private final NativeFeatureManager nativeFeatureManager;
  private final AdSettings adSettings = new AdSettings();
  /**
   * Bridge commands are posted here because the bridge runs on the WebView's own thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * The view DFP places: the WebView with the close control above it.
   */
  private final FrameLayout container;
  private final WebView webView;
  private final TextView closeControl;
  private final ViewabilityTracker.TrackedView trackedView;
  /**
   * Holds "default", "resized" or "expanded" and is pushed to the creative by setState; close
   * reads it to decide whether to reparent the view and notify the listener.
   */
  private String state = "default";
  /**
   * Read by the creative's mraid.isViewable on the WebView's bridge thread.
   */
  private volatile boolean viewable;
  /**
   * Saved by expand for close; this stays null if the container had no parent when expand ran.
   */
  private ViewGroup defaultParent;
  private int defaultIndex;
  private int defaultOrientation;

  /**
   * Applies to instances created afterwards, because each constructor reads environment once when
   * it loads the creative.
   */
  static void init(String environment) {
    AnaAdView.environment = environment;
  }

  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  AnaAdView(Context context, int widthPx, int heightPx, String adUnitId, final Bid bid,
      CustomEventBannerListener listener, boolean interstitial, NativeFeatureManager nativeFeatureManager) {
    this.context = context;
    this.widthPx = widthPx;
    this.heightPx = heightPx;
    this.adUnitId = adUnitId;
    this.bid = bid;
    this.listener = listener;
    this.nativeFeatureManager = nativeFeatureManager;
    // The display mode is what getPlacementType reports to the creative, for example "inline".
    adSettings.setDisplayMode(interstitial ? AdSettings.DisplayMode.INTERSTITIAL : AdSettings.DisplayMode.INLINE);

    container = new FrameLayout(context);
    // place edits getLayoutParams in place, and an unparented view with no params set would return
    // null there.
    container.setLayoutParams(new ViewGroup.LayoutParams(widthPx, heightPx));
    webView = new WebView(context);
    webView.getSettings().setJavaScriptEnabled(true);
    // The creative's script reaches MraidBridge under this name.
    webView.addJavascriptInterface(new MraidBridge(), "AnaMraidBridge");
    webView.setWebViewClient(new AdWebViewClient());
    container.addView(webView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    closeControl = new TextView(context);
    closeControl.setText("Close");
    closeControl.setTextColor(Color.WHITE);
    closeControl.setBackgroundColor(Color.DKGRAY);
    closeControl.setVisibility(View.GONE);
    closeControl.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        close();
      }
    });
    // Added after the WebView, so it draws above it and the WebView stays child 0.
    container.addView(closeControl);

    // The impression counts once, when the ad is first attached to a window.
    container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {
        // Removing the listener first stops re-attachment, such as expand and close moving the
        // container, from firing the impression again.
        v.removeOnAttachStateChangeListener(this);
        firePixels(bid.getImpressionPixels());
      }

      @Override
      public void onViewDetachedFromWindow(View v) {
      }
    });
    trackedView = ViewabilityTracker.getInstance().new TrackedView(container, 0.5f, 1000,
        new ViewabilityTracker.ViewabilityListener() {
          @Override
          public void onViewed(View view) {
            // viewable is set before the view pixels go out, so mraid.isViewable turns true at the
            // same moment.
            viewable = true;
            firePixels(bid.getViewPixels());
          }
        });
    ViewabilityTracker.getInstance().addView(trackedView);

    AnaLogger.verbose(TAG, "Loading creative - ad unit id: " + adUnitId + " bid: " + bid.getBidId());
    webView.loadDataWithBaseURL(environment, bid.getCreative(), "text/html", "UTF-8", null);
  }

  View getView() {
    return container;
  }

  void pause() {
    webView.onPause();
  }

  void resume() {
    webView.onResume();
  }

  void destroy() {
    // The view is removed from its parent before webView.destroy, because a WebView should be
    // detached from the view hierarchy before it is destroyed.
    ViewabilityTracker.getInstance().removeView(trackedView);
    if (container.getParent() != null) {
      ((ViewGroup) container.getParent()).removeView(container);
    }
    webView.destroy();
  }

  /**
   * One GET per URL; the answers are ignored.
   */
  private static void firePixels(String[] urls) {
    // A bid with no pixels of a kind gives null here, and nothing fires; an empty array also fires
    // nothing.
    if (urls == null) {
      return;
    }
    for (String url : urls) {
      // enqueue runs the request on OkHttp's dispatcher threads, so the calling thread never
      // waits. A failure is only logged and the request is not retried.
      pixelClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          AnaLogger.error(TAG, "Pixel failed: " + call.request().url() + " - " + e);
        }

        @Override
        public void onResponse(Call call, Response response) {
          // The body is never read; closing the response releases its connection.
          response.close();
        }
      });
    }
  }

  /**
   * Reached both from navigation in the WebView and from MRAID open. Each call fires the click
   * pixels again, then notifies the listener, then opens the URL.
   */
  private void click(String url) {
    AnaLogger.verbose(TAG, "Click - ad unit id: " + adUnitId + " url: " + url);
    firePixels(bid.getClickPixels());
    listener.onAdClicked();
    listener.onAdLeftApplication();
    nativeFeatureManager.openUrl(url);
  }

  /**
   * Runs on the main thread. A JSONException from a malformed argument to either properties
   * command reaches the bridge's runnable, which logs it; an unknown command is only logged.
   */
  private void runCommand(String command, String argument) throws JSONException {
    switch (command) {
      case "open":
        click(argument);
        break;
      case "close":
        close();
        break;
      case "expand":
        expand();
        break;
      case "resize":
        resize();
        break;
      case "setOrientationProperties":
        // A missing forceOrientation becomes the empty string before fromString sees it.
        adSettings.setOrientation(
            AdSettings.Orientation.fromString(new JSONObject(argument).optString("forceOrientation")));
        break;
      case "setResizeProperties":
        JSONObject properties = new JSONObject(argument);
        // MRAID names the close positions "top-left" and so on; the constants use underscores.
        adSettings.setLayout(properties.optInt("width"), properties.optInt("height"),
            properties.optInt("offsetX"), properties.optInt("offsetY"),
            AdSettings.Position.fromString(properties.optString("customClosePosition").replace('-', '_')), true);
        break;
      case "createCalendarEvent":
        nativeFeatureManager.addCalendarEvent(argument);
        break;
      case "playVideo":
        nativeFeatureManager.playVideo(argument);
        break;
      case "storePicture":
        nativeFeatureManager.saveImage(argument);
        break;
      default:
        AnaLogger.error(TAG, "Unknown MRAID command: " + command);
    }
  }

  /**
   * AdSettings' size and offsets are in dp.
   */
  private void resize() {
    // For example, a 300 dp width at density 2.0 gives 600 px, and an offsetY of 20 dp moves the
    // view down 40 px.
    float density = context.getResources().getDisplayMetrics().density;
    place(Math.round(adSettings.getWidth() * density), Math.round(adSettings.getHeight() * density),
        adSettings.getOffsetX() * density, adSettings.getOffsetY() * density);
    adSettings.setEnabled(true);
    showCloseControl(adSettings.getPosition());
    setState("resized");
  }

  /**
   * Only an Activity context is moved onto android.R.id.content; any other context just gets the
   * close control, the new state and onAdOpened.
   */
  private void expand() {
    if (context instanceof Activity) {
      Activity activity = (Activity) context;
      defaultParent = (ViewGroup) container.getParent();
      if (defaultParent != null) {
        defaultIndex = defaultParent.indexOfChild(container);
        defaultParent.removeView(container);
      }
      // Translation is reset because an earlier resize may have moved the container.
      container.setTranslationX(0);
      container.setTranslationY(0);
      ((ViewGroup) activity.findViewById(android.R.id.content)).addView(container,
          new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      // The requested orientation is saved before it is changed, so close restores it even when
      // the orientation setting is NONE and nothing was changed.
      defaultOrientation = activity.getRequestedOrientation();
      if (adSettings.getOrientation() != AdSettings.Orientation.NONE) {
        activity.setRequestedOrientation(adSettings.getOrientation() == AdSettings.Orientation.PORTRAIT
            ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }
    }
    // Expand always puts the close control at the top right, whatever position resize used.
    showCloseControl(AdSettings.Position.TOP_RIGHT);
    setState("expanded");
    listener.onAdOpened();
  }

  /**
   * Puts the ad back at its default size and place.
   */
  private void close() {
    // state is read before setState resets it. Closing from "resized" only restores size and
    // position, and onAdClosed fires only when closing from "expanded".
    boolean expanded = "expanded".equals(state);
    // place runs before reparenting, so the params carried back to the default parent already hold
    // the default size and zero translation.
    place(widthPx, heightPx, 0, 0);
    if (expanded && context instanceof Activity) {
      ((ViewGroup) container.getParent()).removeView(container);
      if (defaultParent != null) {
        // defaultIndex puts the container back in the same slot among its siblings.
        defaultParent.addView(container, defaultIndex);
      }
      ((Activity) context).setRequestedOrientation(defaultOrientation);
    }
    adSettings.setEnabled(false);
    closeControl.setVisibility(View.GONE);
    setState("default");
    if (expanded) {
      listener.onAdClosed();
    }
  }

  /**
   * Sizes the ad in its parent and moves it by the offsets.
   */
  private void place(int width, int height, float offsetX, float offsetY) {
    ViewGroup.LayoutParams params = container.getLayoutParams();
    params.width = width;
    params.height = height;
    container.setLayoutParams(params);
    container.setTranslationX(offsetX);
    container.setTranslationY(offsetY);
  }

  private void showCloseControl(AdSettings.Position position) {
    String name = position.name();
    // The gravity is built from the enum name: BOTTOM_LEFT gives BOTTOM|LEFT and TOP_RIGHT gives
    // TOP|RIGHT. A name with neither a TOP nor a BOTTOM prefix centers the control vertically, and
    // one with neither a LEFT nor a RIGHT suffix centers it horizontally.
    int gravity = (name.startsWith("TOP") ? Gravity.TOP : name.startsWith("BOTTOM") ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL)
        | (name.endsWith("LEFT") ? Gravity.LEFT : name.endsWith("RIGHT") ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL);
    closeControl.setLayoutParams(new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
    closeControl.setVisibility(View.VISIBLE);
  }

  private void setState(String state) {
    this.state = state;
    // evaluateJavascript has to be called on the main thread. That holds here, because setState is
    // only reached from runCommand, which is posted to handler, and from the close control's click
    // listener. The window.mraid guard makes the call do nothing before mraid.js has loaded.
    webView.evaluateJavascript("window.mraid && mraid.fireStateChange('" + state + "')", null);
  }

  /**
   * Any navigation away from the creative's page is a click, and mraid.js is served from the SDK.
   */
  private class AdWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Returning true keeps the WebView on the creative's page; the URL opens through click
      // instead.
      click(url);
      return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      // Matches on the last path segment alone, so a mraid.js at any host or path gets the
      // resource bundled next to this class. Other requests go to the default, which returns null.
      if ("mraid.js".equals(Uri.parse(url).getLastPathSegment())) {
        return new WebResourceResponse("text/javascript", "UTF-8", AnaAdView.class.getResourceAsStream("mraid.js"));
      }
      return super.shouldInterceptRequest(view, url);
    }
  }

  /**
   * The Java side of mraid.js. The WebView calls it on its own thread, so commands are posted to
   * the main thread.
   */
  private class MraidBridge {
    @JavascriptInterface
    public String getPlacementType() {
      return adSettings.getDisplayMode().name().toLowerCase(Locale.US);
    }

    @JavascriptInterface
    public boolean isViewable() {
      // volatile because the bridge reads it on the WebView's thread while the tracker's listener
      // writes it.
      return viewable;
    }

    /**
     * MRAID's feature names in camel case ("storePicture") map to the constants ("STORE_PICTURE").
     */
    @JavascriptInterface
    public boolean supports(String feature) {
      try {
        // For example, "storePicture" becomes "store_Picture" and then "STORE_PICTURE", and
        // "calendar" becomes "CALENDAR". A name that matches no constant makes valueOf throw, and
        // the method answers false.
        return nativeFeatureManager.isFeatureAvailable(NativeFeatureManager.Feature.valueOf(
            feature.replaceAll("([A-Z])", "_$1").toUpperCase(Locale.US)));
      } catch (IllegalArgumentException ex) {
        return false;
      }
    }

    @JavascriptInterface
    public void call(final String command, final String argument) {
      // Posting keeps all view and WebView work on the main thread, and commands run in the order
      // the creative sent them.
      handler.post(new Runnable() {
        @Override
        public void run() {
          try {
            runCommand(command, argument);
          } catch (JSONException ex) {
            AnaLogger.error(TAG, "MRAID " + command + " ex: " + ex);
          }
        }
      });
    }
  }
}
