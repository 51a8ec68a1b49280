/*
 * Decides when a registered view has been visible enough, for long enough, and then calls its
 * listener once. All state is changed on the main looper: addView and removeView run inline there
 * or post themselves to it. An attach listener starts and stops tracking. A reference count per
 * ViewTreeObserver ensures each observer holds one layout listener and one scroll listener. Layout
 * or scroll events schedule a debounced check, which moves views between the hidden and visible
 * sets. A visible view schedules its viewed runnable after a delay, hiding it cancels that
 * runnable, and when the runnable fires the listener is notified and the view is removed.
 */
package sh.whisper.ads;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

class ViewabilityTracker {

  /**
   * Extra wait added the first time each view becomes visible. It starts at 500 ms and is replaced
   * by the session response's wait time, shared by all views.
   */
  private static long visibilityDelayMs = 500;
  private static final ViewabilityTracker instance = new ViewabilityTracker();

  static ViewabilityTracker getInstance() {
    return instance;
  }

  /**
   * Only visibility events handled after this call use the new value; runnables already posted
   * keep the delay they were given.
   */
  static void setVisibilityDelay(long delayMs) {
    visibilityDelayMs = delayMs;
  }

  /**
   * Counts the tracked views on each observer. The listeners are added when a count goes from
   * absent or zero to 1, and removed when it drops back to 0.
   */
  private HashMap<ViewTreeObserver, Integer> vtoViewCounts = new HashMap<>();
  /**
   * After startTrackingView a view sits in hiddenViews or visibleViews, and the check runnable
   * moves it between them until stopTrackingView removes it from both.
   */
  private HashSet<TrackedView> hiddenViews = new HashSet<>();
  private HashSet<TrackedView> visibleViews = new HashSet<>();

  /**
   * Removing and reposting debounces the check: a burst of layouts at 0, 40 and 80 ms produces a
   * single check at 180 ms, 100 ms after the last event.
   */
  private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
    @Override
    public void onGlobalLayout() {
      handler.removeCallbacks(visibilityCheckRunnable);
      // Wait 100ms before checking for visibility
      handler.postDelayed(visibilityCheckRunnable, 100);
    }
  };

  private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {

    @Override public void onScrollChanged() {
      handler.removeCallbacks(visibilityCheckRunnable);
      // Wait 100ms before checking for visibility
      handler.postDelayed(visibilityCheckRunnable, 100);
    }
  };

  /**
   * Relies on addView having stored the TrackedView as the view's tag. Each attach restarts
   * tracking and each detach stops it.
   */
  private View.OnAttachStateChangeListener attachStateListener = new View.OnAttachStateChangeListener() {
    @Override
    public void onViewAttachedToWindow(View v) {
      TrackedView view = (TrackedView) v.getTag();
      AnaLogger.verbose("AnaAdsViewabilityTracker", "onViewAttached - " + view);
      startTrackingView(view);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
      TrackedView view = (TrackedView) v.getTag();
      AnaLogger.verbose("AnaAdsViewabilityTracker", "onViewDetached - " + view);
      stopTrackingView(view);
    }
  };

  /**
   * Visible views are rechecked first, then hidden ones. Removing through the iterator keeps each
   * loop valid. A view moved to hiddenViews in the first loop is examined again in the second loop
   * of the same run.
   */
  private Runnable visibilityCheckRunnable = new Runnable() {
    @Override
    public void run() {
      AnaLogger.verbose("AnaAdsViewabilityTracker", "mVisibilityCheckRunnable");
      for (Iterator<TrackedView> iter = visibleViews.iterator(); iter.hasNext();) {
        TrackedView view = iter.next();
        if (!isSufficientlyVisible(view)) {
          // View previously visible is no longer visible
          AnaLogger.verbose("AnaAdsViewabilityTracker", "Removing previously visible view: " + view);
          iter.remove();
          handleViewInsufficientlyVisible(view);
        }
      }
      for (Iterator<TrackedView> iter = hiddenViews.iterator(); iter.hasNext();) {
        TrackedView view = iter.next();
        if (isSufficientlyVisible(view)) {
          AnaLogger.verbose("AnaAdsViewabilityTracker", "Found visible view: " + view);
          iter.remove();
          handleViewSufficientlyVisible(view);
        }
      }
    }
  };

  /**
   * Bound to the main looper, so the check, the viewed runnables and the posted add and remove
   * calls all run on the UI thread.
   */
  private Handler handler;

  private ViewabilityTracker() {
    handler = new Handler(Looper.getMainLooper());
  }

  /**
   * Runs at once when called on the main thread, otherwise posts itself there. A view already
   * attached starts tracking immediately, because its attach callback will not fire again.
   */
  void addView(final TrackedView view) {
    Runnable addViewRunnable = new Runnable() {
      @Override
      public void run() {
        AnaLogger.verbose("AnaAdsViewabilityTracker", "addView - " + view);
        View v = view.getView();
        v.setTag(view);
        v.addOnAttachStateChangeListener(attachStateListener);
        if (v.isAttachedToWindow()) {
          startTrackingView(view);
        }
      }
    };
    if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
      addViewRunnable.run();
    } else {
      handler.post(addViewRunnable);
    }
  }

  /**
   * Also drops the attach listener, so later attach changes no longer affect the view. If that was
   * the last tracked view, every observer is cleared.
   */
  void removeView(final TrackedView view) {
    Runnable removeViewRunnable = new Runnable() {
      @Override
      public void run() {
        AnaLogger.verbose("AnaAdsViewabilityTracker", "removeView - " + view);
        View v = view.getView();
        v.removeOnAttachStateChangeListener(attachStateListener);
        stopTrackingView(view);
        cleanUpViewTreeObservers();
      }
    };
    if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
      removeViewRunnable.run();
    } else {
      handler.post(removeViewRunnable);
    }
  }

  /**
   * Dead observers are dropped from the counts first. The current observer is then counted: the
   * first view on it gets count 1 and the listeners are added, and a second view raises the count
   * to 2.
   */
  private void startTrackingView(TrackedView view) {
    AnaLogger.verbose("AnaAdsViewabilityTracker", "startTrackingView - " + view);
    // First remove any invalid observers
    removeInvalidViewTreeObservers();
    // Add or replace the view tree observer
    ViewTreeObserver vto = view.getView().getViewTreeObserver();
    Integer vCount = vtoViewCounts.get(vto);
    if (vCount == null || vCount == 0) {
      AnaLogger.verbose("AnaAdsViewabilityTracker", "startTrackignView - Adding new VTO - " + vto);
      vtoViewCounts.put(vto, 1);
      vto.addOnGlobalLayoutListener(globalLayoutListener);
      vto.addOnScrollChangedListener(scrollListener);
    } else {
      vtoViewCounts.put(vto, vCount + 1);
    }
    AnaLogger.verbose("AnaAdsViewabilityTracker", "startTrackignView - Views for VTO: " + vtoViewCounts.get(vto));

    // Visibility is evaluated immediately instead of waiting for the next layout or scroll event.
    if (isSufficientlyVisible(view)) {
      handleViewSufficientlyVisible(view);
    } else {
      handleViewInsufficientlyVisible(view);
    }
  }

  /**
   * The count only changes if this view's observer is still in the map. In every case the pending
   * viewed runnable is cancelled and the view leaves both sets.
   */
  private void stopTrackingView(TrackedView view) {
    AnaLogger.verbose("AnaAdsViewabilityTracker", "stopTrackingView - " + view);
    ViewTreeObserver vto = view.getView().getViewTreeObserver();
    Integer vCount = vtoViewCounts.get(vto);
    if (vCount != null) {
      AnaLogger.verbose("AnaAdsViewabilityTracker", "stopTrackingView - vto - " + vto);
      // update the observer count. if there are no views, remove listeners
      if (--vCount == 0) {
        vtoViewCounts.remove(vto);
        vto.removeOnGlobalLayoutListener(globalLayoutListener);
        vto.removeOnScrollChangedListener(scrollListener);
      } else {
        vtoViewCounts.put(vto, vCount);
      }
      AnaLogger.verbose("AnaAdsViewabilityTracker",
          "stopTrackingView - Views for VTO: " + vtoViewCounts.get(vto));
    }
    handler.removeCallbacks(view.getTrackViewedRunnable());
    visibleViews.remove(view);
    hiddenViews.remove(view);
  }

  private boolean isSufficientlyVisible(TrackedView tracked) {
    View view = tracked.getView();
    Rect visibleRect = new Rect();
    boolean visible = false;
    // The view must be shown, have a non-empty on-screen rectangle and a positive size; the size
    // check also keeps totalArea from being zero.
    if (view.isShown()
        && view.getGlobalVisibleRect(visibleRect)
        && view.getHeight() > 0
        && view.getWidth() > 0) {
      AnaLogger.verbose("AnaAdsViewabilityTracker", "isSufficientlyVisible - visibleRect: " + visibleRect.left + ", "
          + visibleRect.top + ", " + visibleRect.right + ", " + visibleRect.bottom);
      int visibleArea = visibleRect.height() * visibleRect.width();
      int totalArea = view.getHeight() * view.getWidth();
      // The visible share of the area is compared with the threshold. For example, a 300x250 view
      // with a 300x125 strip on screen gives 37500 / 75000 = 0.5, which passes a 0.5 threshold.
      float percent = (float) visibleArea / totalArea;
      if (percent >= tracked.getViewabilityThreshold()) {
        visible = true;
      }
      AnaLogger.verbose("AnaAdsViewabilityTracker", "isSufficientlyVisible - visibleArea = " + visibleArea +
          " totalArea = " + totalArea +
          " percent = " + percent);
    }
    AnaLogger.verbose("AnaAdsViewabilityTracker", "isSufficientlyVisible: " + visible + " - " + tracked);
    return visible;
  }

  /**
   * On the first visibility the delay is the view's own delay plus the shared delay, for example
   * 1000 + 500 = 1500 ms. After the view scrolls out and back in, the delay is 1000 ms, because
   * the tracked flag stays set.
   */
  private void handleViewSufficientlyVisible(TrackedView view) {
    long delayMs = view.getDelayMs();
    if (!view.isTracked()) {
      // The session delay is added only the first time the view becomes visible.
      delayMs += visibilityDelayMs;
      view.setTracked(true);
    }
    AnaLogger.verbose("AnaAdsViewabilityTracker", "handleViewSufficientlyVisible - viewed tracking delay: " + delayMs);
    // If the view drops below the threshold before this fires, handleViewInsufficientlyVisible
    // cancels it, so the full delay must pass while the view stays visible.
    handler.postDelayed(view.getTrackViewedRunnable(), delayMs);
    visibleViews.add(view);
  }

  private void handleViewInsufficientlyVisible(TrackedView view) {
    AnaLogger.verbose("AnaAdsViewabilityTracker", "handleViewInsufficientlyVisible");
    handler.removeCallbacks(view.getTrackViewedRunnable());
    hiddenViews.add(view);
  }

  private void removeInvalidViewTreeObservers() {
    // Iterates over a copy of the keys so that entries can be removed during the loop.
    for (ViewTreeObserver vto : new HashSet<>(vtoViewCounts.keySet())) {
      if (!vto.isAlive()) {
        AnaLogger.verbose("AnaAdsViewabilityTracker", "Removing invalid VTO - " + vto);
        vtoViewCounts.remove(vto);
      }
    }
  }

  private void cleanUpViewTreeObservers() {
    AnaLogger.verbose("AnaAdsViewabilityTracker", "cleanUpViewTreeObservers");
    // Acts only when no view remains in either set. Listeners are removed only from observers that
    // are still alive, and then every count is cleared.
    if (hiddenViews.isEmpty() && visibleViews.isEmpty()) {
      // Nothing is tracked. Clear all VTOs
      AnaLogger.verbose("AnaAdsViewabilityTracker", "Not tracking any views. Clearing all VTOs.");
      for (ViewTreeObserver vto : vtoViewCounts.keySet()) {
        if (vto.isAlive()) {
          AnaLogger.verbose("AnaAdsViewabilityTracker", "VTO is alive. Clearing listeners.");
          vto.removeOnGlobalLayoutListener(globalLayoutListener);
          vto.removeOnScrollChangedListener(scrollListener);
        }
      }
      vtoViewCounts.clear();
    }
  }

  /**
   * Inner, not static, so its runnable can call removeView on the tracker instance.
   */
  class TrackedView {

    private final View view;
    private final float viewabilityThreshold;
    private final long delayMs;
    private final ViewabilityListener listener;
    /**
     * Becomes true on the first visibility and is never reset, which limits the shared delay to
     * that first time.
     */
    private boolean tracked;
    /**
     * Notifies the listener and then unregisters the view, so onViewed is called at most once per
     * registration. With a null listener a run does nothing and the view stays registered.
     */
    private final Runnable trackViewedRunnable = new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          AnaLogger.verbose("AnaAdsViewabilityTracker", "mTrackViewedRunnable - " + TrackedView.this);
          listener.onViewed(view);
          removeView(TrackedView.this);
        }
      }
    };

    TrackedView(View view, float viewabilityThreshold, long delayMs, ViewabilityListener listener) {
      this.view = view;
      this.viewabilityThreshold = viewabilityThreshold;
      this.delayMs = delayMs;
      this.listener = listener;
    }

    View getView() {
      return view;
    }

    float getViewabilityThreshold() {
      return viewabilityThreshold;
    }

    long getDelayMs() {
      return delayMs;
    }

    Runnable getTrackViewedRunnable() {
      return trackViewedRunnable;
    }

    boolean isTracked() {
      return tracked;
    }

    void setTracked(boolean tracked) {
      this.tracked = tracked;
    }
  }


  /**
   * Called on the main thread with the tracked view once it has stayed visible for its full delay.
   */
  interface ViewabilityListener {
    void onViewed(View view);
  }
}
