/*
 * Singleton HTTP client for event uploads: one Retrofit service posts a form-encoded data field to
 * /track. The OkHttp client's interceptors run in order as a body logger, a client_version header
 * stamper, and a curl-style logger writing through DebugLog. track only builds the Call, and
 * EventTracker executes it synchronously on its own thread.
 */
package sh.whisper.eventtracker;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

class TrackingClient {

    private static final TrackingClient instance = new TrackingClient();

    /**
     * Sent as the client_version header on every request by the interceptor below.
     */
    private String clientVersion = "android_1.1.1";

    private final TrackService service;

    interface TrackService {
        @FormUrlEncoded
        @POST("/track")
        Call<Void> track(@Field("data") String events);
    }

    private TrackingClient() {
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Added first, so it logs the request before the client_version header is attached, while
        // the curl logger added last sees that header.
        okHttpBuilder.addInterceptor(loggingInterceptor);
        okHttpBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Request.Builder builder = request.newBuilder();
                builder.addHeader("client_version", clientVersion);

                return chain.proceed(builder.build());
            }
        });

        okHttpBuilder.addInterceptor(new CurlInterceptor());

        // Uses the eventtracker.base_url system property when it is set. No converter is added,
        // because Call<Void> needs none: the response body is discarded.
        service = new Retrofit.Builder()
                .baseUrl(System.getProperty("eventtracker.base_url", "https://metrics.example"))
                .client(okHttpBuilder.build())
                .build()
                .create(TrackService.class);

    }

    static TrackingClient getInstance() { return instance; }

    Call<Void> track(String eventsBase64) {
        return service.track(eventsBase64);
    }

    private class CurlInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {

            Request request = chain.request();

            DebugLog.info("OkHttpLogging", buildCurlCommand(request));

            return chain.proceed(request);
        }

        /**
         * Renders the request as in the ad client's logger. POST and DELETE are named, other
         * methods print as -X GET, and a POST body is included only when its length is known.
         */
        private String buildCurlCommand(Request request) throws IOException {
            StringBuffer sb = new StringBuffer();

            boolean post = "POST".equalsIgnoreCase(request.method());
            boolean delete = "DELETE".equalsIgnoreCase(request.method());

            sb.append("curl \"" + request.url().toString() + "\"");
            sb.append(post ? " -X POST" : (delete ? " -X DELETE" : " -X GET"));

            Headers headers = request.headers();
            if (headers != null) {
                // Repeated header names collapse to one entry carrying the last value.
                for (String key : headers.names()) {
                    sb.append(" -H \"" + key + ": " + headers.get(key) + "\"");
                }
            }

            if (post) {
                RequestBody requestBody = request.body();
                long length = requestBody.contentLength();
                if (length >= 0) {
                    Buffer buffer = new Buffer();
                    requestBody.writeTo(buffer);
                    sb.append(" -d '" + buffer.readByteString().utf8() + "'");
                }
            }

            return sb.toString();
        }
    }
}
