/*
 * Tests ViewabilityTracker on Robolectric's paused main looper, advancing time with idleFor so the
 * tracker's delayed checks run. A view counts as viewed only after at least the given fraction of
 * it has stayed visible for the whole delay, and its callback fires once. Views that are clipped,
 * moved off the screen, hidden or detached before the delay ends are not reported.
 */
package sh.whisper.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewabilityTrackerTest {

  @Test
  public void onlyAViewSeenLongEnoughIsViewed() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    FrameLayout layout = new FrameLayout(activity);
    activity.setContentView(layout);
    List<View> viewed = new ArrayList<>();
    // 40% of this view shows through its 100 px parent.
    FrameLayout clip = new FrameLayout(activity);
    View mostlyHidden = new View(activity);
    // The view is 250 px tall inside a 100 px parent, so 100/250 = 40% shows, below the 0.5
    // threshold.
    clip.addView(mostlyHidden, new FrameLayout.LayoutParams(100, 250));
    layout.addView(clip, new FrameLayout.LayoutParams(100, 100));
    View shown = new View(activity);
    layout.addView(shown, new FrameLayout.LayoutParams(100, 100));
    ViewabilityTracker tracker = ViewabilityTracker.getInstance();
    // TrackedView is an inner class of the tracker; its arguments are the view, the visible
    // fraction, the delay in ms and the callback.
    tracker.addView(tracker.new TrackedView(mostlyHidden, 0.5f, 1000, viewed::add));
    tracker.addView(tracker.new TrackedView(shown, 0.5f, 1000, viewed::add));

    // Moved off the screen before the delay (1000 ms and the session's 500 ms) ends: nothing.
    idle(1400);
    // 1400 ms is short of 1000 + 500, so the view leaves the screen before it can count.
    move(shown, 5000);
    idle(3000);
    assertTrue(viewed.isEmpty());
    // Back on the screen, it waits its own delay only.
    move(shown, 0);
    // 900 ms is still under the view's 1000 ms delay.
    idle(900);
    assertTrue(viewed.isEmpty());
    // After 1200 ms in total the delay has passed, and only the fully shown view is reported.
    idle(300);
    assertEquals(1, viewed.size());
    assertEquals(shown, viewed.get(0));
    // A minute later the count is unchanged: the callback comes once and the clipped view never
    // qualifies.
    idle(60000);
    assertEquals(1, viewed.size());
  }

  @Test
  public void aHiddenOrDetachedViewIsNotViewed() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    FrameLayout layout = new FrameLayout(activity);
    activity.setContentView(layout);
    List<View> viewed = new ArrayList<>();
    FrameLayout hiddenParent = new FrameLayout(activity);
    View hidden = new View(activity);
    hiddenParent.addView(hidden, new FrameLayout.LayoutParams(100, 100));
    layout.addView(hiddenParent, new FrameLayout.LayoutParams(100, 100));
    View detached = new View(activity);
    layout.addView(detached, new FrameLayout.LayoutParams(100, 100));
    ViewabilityTracker tracker = ViewabilityTracker.getInstance();
    tracker.addView(tracker.new TrackedView(hidden, 0.5f, 1000, viewed::add));
    tracker.addView(tracker.new TrackedView(detached, 0.5f, 1000, viewed::add));

    // Before their delay ends, one is taken off the window (e.g. recycled) and the other's parent
    // is hidden, keeping its bounds on the screen.
    idle(1000);
    // The detached view never comes back, so it is never reported.
    layout.removeView(detached);
    // GONE on the parent hides the child even though the child's own bounds stay on the screen.
    hiddenParent.setVisibility(View.GONE);
    idle(5000);
    assertTrue(viewed.isEmpty());
    // Once the parent is visible again, the 1200 ms wait covers the full 1000 ms delay.
    hiddenParent.setVisibility(View.VISIBLE);
    idle(1200);
    assertEquals(1, viewed.size());
    assertEquals(hidden, viewed.get(0));
  }

  /**
   * New layout params with a 5000 px top margin push the view below the screen, while a margin of
   * 0 brings it back.
   */
  private static void move(View view, int top) {
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 100);
    params.topMargin = top;
    view.setLayoutParams(params);
  }

  /**
   * idleFor advances the main looper's clock and runs each task that falls due in that time.
   */
  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }
}
