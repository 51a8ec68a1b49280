/*
 * Builds one shared Retrofit service for the ad server's three endpoints (session init, bid
 * request and bid invalidation) and hands callers Call objects that have not been executed. Every
 * request goes through one OkHttp client whose interceptors run in the order they were added: a
 * full-body logger, then an interceptor that stamps the API key, content type, version and
 * user-agent headers from this object's mutable fields, then a curl-style logger that masks the
 * API key. Gson writes request bodies and parses responses, and leaves out fields marked
 * @GsonExclude when writing. Because the headers are read on each request, the setters take effect
 * from the next call on.
 */
package sh.whisper.ads;

import android.text.TextUtils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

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
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * An API client for communication with the Ana ad server.
 */
class AnaApiClient {

    /**
     * Created eagerly when the class loads, so the OkHttp client and Retrofit service below are
     * built once and shared by every caller.
     */
    private static final AnaApiClient instance = new AnaApiClient();

    private String anaVersion = "android_1.4.2";
    /**
     * The header interceptor reads these fields on each request, so a setter call affects every
     * request sent after it. publisherVersion and testYourselfTag are sent only when they are
     * non-empty.
     */
    private String publisherVersion;
    private String testYourselfTag;
    private String apiKey;

    private final AnaService service;

    /**
     * Retrofit turns each method into an HTTP call. The relative paths resolve against the base
     * URL set in the constructor. uid, app_name and ad_unit go into the query string, while
     * BidRequest and BidList are serialized by Gson as the JSON body.
     */
    interface AnaService {

        @GET("session/init")
        Call<SessionResponse> initSession(
                @Query("uid") String uid,
                @Query("app_name") String appName);

        @POST("bids/request/")
        Call<BidResponse> requestBids(
                @Query("uid") String uid,
                @Body BidRequest bidRequest);

        @POST("bids/invalidate/")
        Call<Void> invalidateBids(
                @Query("uid") String userId,
                @Query("ad_unit") String adUnit,
                @Body BidList bids);
    }

    /**
     * Runtime retention is needed because the exclusion strategy below looks the annotation up by
     * reflection. It only affects serialization, so marked fields are still filled when a response
     * is parsed.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface GsonExclude {}

    private AnaApiClient() {
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Interceptors run in the order they are added, so this logger sees the request before the
        // headers below exist, while the curl logger added last sees them.
        okHttpBuilder.addInterceptor(loggingInterceptor);
        okHttpBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // addHeader appends rather than replaces, so a header of the same name already on
                // the request would be sent twice.
                Request.Builder builder = request.newBuilder()
                        .addHeader("ana-api-key", apiKey)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("ana_version", anaVersion)
                        .addHeader("User-Agent", System.getProperty("http.agent"));

                if (!TextUtils.isEmpty(publisherVersion)) {
                    builder.addHeader("publisher_version", publisherVersion);
                }

                if (!TextUtils.isEmpty(testYourselfTag)) {
                    builder.addHeader("x-whisper-testyoself", testYourselfTag);
                }

                return chain.proceed(builder.build());
            }
        });

        // Writes each outgoing request, with the headers added above, to AnaLogger.info as a curl
        // command.
        okHttpBuilder.addInterceptor(new CurlLoggingInterceptor());

        // Exclusion is registered for serialization only. shouldSkipClass returns false, so every
        // type stays eligible and only annotated fields are dropped.
        Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                return f.getAnnotation(GsonExclude.class) != null;
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        }).create();

        // Uses the ana.base_url system property when it is set, and the default shown otherwise.
        // The Gson instance configured above handles both request and response bodies.
        service = new Retrofit.Builder()
                .baseUrl(System.getProperty("ana.base_url", "https://ads.example"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpBuilder.build())
                .build()
                .create(AnaService.class);
    }

    static AnaApiClient getInstance() { return instance; }

    /**
     * Prefixes the value, so "3.2" is sent as publisher_version "android_3.2". After any call the
     * stored value is non-empty, so the header is sent on every later request.
     */
    void setPublisherVersion(String publisherVersion) {
        this.publisherVersion = "android_" + publisherVersion;
    }

    /**
     * Each wrapper only builds a Call. Nothing is sent until the caller executes or enqueues it.
     */
    Call<SessionResponse> initSession(String userId, String appName) {
        return service.initSession(userId, appName);
    }

    Call<BidResponse> requestBids(String userId, BidRequest bidRequest) {
        return service.requestBids(userId, bidRequest);
    }

    Call<Void> invalidateBids(String userId, String adUnit, BidList bids) {
        return service.invalidateBids(userId, adUnit, bids);
    }

    /**
     * Read by the header interceptor on each request, so this has to run before the first call
     * executes.
     */
    void setApiKey(String key) {
        apiKey = key;
    }

    private class CurlLoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {

            Request request = chain.request();

            AnaLogger.info("OkHttpLogging", buildCurlCommand(request));

            return chain.proceed(request);
        }

        /**
         * Rebuilds the request as a curl command line from its URL, method, headers and, for POST,
         * its body. Only POST and DELETE are named, and every other method is written as -X GET.
         */
        private String buildCurlCommand(Request request) throws IOException {
            StringBuffer sb = new StringBuffer();

            boolean post = "POST".equalsIgnoreCase(request.method());
            boolean delete = "DELETE".equalsIgnoreCase(request.method());

            sb.append("curl \"" + request.url().toString() + "\"");
            sb.append(post ? " -X POST" : (delete ? " -X DELETE" : " -X GET"));

            Headers headers = request.headers();
            if (headers != null) {
                // names() collapses repeated header names and get() returns the last value, so a
                // header sent twice appears once here.
                for (String key : headers.names()) {
                    // Keep the API key out of the logs
                    String value = "ana-api-key".equalsIgnoreCase(key) ? "<redacted>" : headers.get(key);
                    sb.append(" -H \"" + key + ": " + value + "\"");
                }
            }

            if (post) {
                RequestBody requestBody = request.body();
                long length = requestBody.contentLength();
                // A length of -1 means unknown, and such bodies are not read, so no -d part is
                // written. Otherwise the body is copied into a Buffer and decoded as UTF-8.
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
