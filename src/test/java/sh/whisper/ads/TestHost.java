package sh.whisper.ads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays the device and the two servers. Each test class runs in a JVM of its own, so start()
 * comes before the SDK's first call there.
 */
final class TestHost {
  static MockWebServer adServer;
  static MockWebServer metricsServer;

  static void start() throws IOException {
    System.setProperty("http.agent", "TestAgent");
    System.setProperty("java.vm.name", "Dalvik");
    adServer = startServer();
    metricsServer = startServer();
    System.setProperty("ana.base_url", adServer.url("/").toString());
    System.setProperty("eventtracker.base_url", metricsServer.url("/").toString());
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.Secure.ANDROID_ID, "a1b2c3d4");
  }

  /**
   * Answers what a test enqueued, else an empty 200.
   */
  private static MockWebServer startServer() throws IOException {
    MockWebServer server = new MockWebServer();
    QueueDispatcher dispatcher = new QueueDispatcher();
    dispatcher.setFailFast(new MockResponse().setBody("{}"));
    server.setDispatcher(dispatcher);
    server.start();
    return server;
  }

  static RecordedRequest take(MockWebServer server) throws InterruptedException {
    return server.takeRequest(5, TimeUnit.SECONDS);
  }

  /**
   * Runs the main looper, as a device would, until the condition holds.
   */
  static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("Timed out");
      }
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }
}
