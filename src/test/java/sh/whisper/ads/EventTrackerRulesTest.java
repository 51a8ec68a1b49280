/*
 * Checks EventTracker's queue rules against the mock metrics server. The queue flushes as soon as
 * it holds ten events. A 400 answer drops the batch it refused. A failed connection keeps the
 * newest 200 events for the next flush. The track helper queues numbered events and then runs the
 * tracker's thread, so any flush happens before the assertions.
 */
package sh.whisper.ads;

import static org.junit.Assert.assertEquals;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sh.whisper.eventtracker.EventTracker;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerRulesTest {

  @Test
  public void theQueueFlushesAtTenKeepsAtMost200AndDropsWhatTheServerRefuses() throws Exception {
    TestHost.start();
    EventTracker tracker = EventTracker.getInstance();
    tracker.init(RuntimeEnvironment.getApplication(), "user-9");
    track(tracker, "Early", 9);
    // Nine events are one short of the flush threshold.
    assertEquals(0, TestHost.metricsServer.getRequestCount());
    track(tracker, "Tenth", 1);
    assertEquals(10, TestHost.events(TestHost.metricsServer.takeRequest()).size());

    // Only the next POST gets a 400; later ones fall back to the fail-fast answer.
    TestHost.metricsServer.enqueue(new MockResponse().setResponseCode(400));
    track(tracker, "Refused", 10);
    track(tracker, "After 400", 10);
    // This skips the refused batch; the following request holds only the ten "After 400" events.
    TestHost.metricsServer.takeRequest();
    assertEquals(10, TestHost.events(TestHost.metricsServer.takeRequest()).size());

    // Failed connections keep the queue, at most 200 events, for the next flush.
    TestHost.metricsAnswers.setFailFast(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
    // 205 kept events plus one "Last" event make 206, and dropping the 6 oldest leaves Kept 7
    // through Kept 205 followed by Last 1.
    track(tracker, "Kept", 205);
    TestHost.metricsAnswers.setFailFast(new MockResponse());
    track(tracker, "Last", 1);
    // received drains the failed attempts too, so the last request is the successful flush.
    List<RecordedRequest> requests = TestHost.received(TestHost.metricsServer);
    List<JSONObject> events = TestHost.events(requests.get(requests.size() - 1));
    assertEquals(200, events.size());
    assertEquals("Kept 7", events.get(0).getString("event"));
    assertEquals("Last 1", events.get(199).getString("event"));
  }

  private static void track(EventTracker tracker, String name, int count) {
    for (int i = 1; i <= count; i++) {
      tracker.trackEventWeaverOnly(name + " " + i);
    }
    // Flushes run on the EventTrackingThread looper, and idling it makes them happen here.
    TestHost.idleTracker();
  }
}
