/*
 * Builds a Retrofit client whose OkHttp client attaches a bearer token, obtained with a password
 * grant, to outgoing requests. getClient normalises the base URL, builds the HTTP client through
 * getHttpClient and creates a Gson instance with custom adapters for four model types.
 * TokenAuthenticator is the interceptor: before each request it calls ensureToken, which under a
 * lock starts a token request when there is no unexpired token and then blocks the calling thread
 * until that request finishes. The token request goes out on a separate plain OkHttpClient, and
 * TokenRequestSource shares that single call with all waiters and replays its outcome to late
 * subscribers.
 */
package com.galvetro.sdk;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.galvetro.sdk.data.db.realm.Deal;
import com.galvetro.sdk.data.db.realm.ImageInfo;
import com.galvetro.sdk.data.db.realm.Translatable;
import com.galvetro.sdk.data.db.realm.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import jsonadapter.DealAdapter;
import jsonadapter.ImageInfoAdapter;
import jsonadapter.TranslatableAdapter;
import jsonadapter.UserAdapter;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    private static final String TAG = "ApiClient";

    /**
     * Synchronized on the ApiClient class; each call builds a new HTTP client, authenticator and
     * token cache, so clients do not share tokens.
     */
    public static synchronized Retrofit getClient(
            String baseUrl,
            String clientId, String clientSecret,
            String username, String password,
            int connectTimeoutSecond, int readTimeoutSecond, int writeTimeoutSecond
    ) {
        // Make sure base url ends with '/'
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }

        OkHttpClient httpClient = getHttpClient(
                baseUrl,
                clientId, clientSecret,
                username, password,
                connectTimeoutSecond, readTimeoutSecond, writeTimeoutSecond
        );

        // The converter uses this Gson to parse response bodies, with the registered adapters
        // handling Translatable, ImageInfo, User and Deal.
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().registerTypeAdapter(Translatable.class, new TranslatableAdapter()).registerTypeAdapter(ImageInfo.class, new ImageInfoAdapter()).registerTypeAdapter(User.class, new UserAdapter()).registerTypeAdapter(Deal.class, new DealAdapter()).create();

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(httpClient)
                .build();
    }

    /**
     * Public and callable on its own, which is why it repeats the trailing-slash step that builds
     * the token URL.
     */
    public static OkHttpClient getHttpClient(
            String baseUrl,
            String clientId, String clientSecret,
            String username, String password,
            int connectTimeoutSecond, int readTimeoutSecond, int writeTimeoutSecond
    ) {

        // Make sure base url ends with '/'
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }

        TokenAuthenticator tokenAuthenticator = new TokenAuthenticator(
                baseUrl, clientId, clientSecret);
        // Null values become empty strings, and an empty username or password turns token handling
        // off, so requests are sent with no Authorization header.
        tokenAuthenticator.setCredentials(username, password);

        // Setup OkHttpClient
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutSecond, TimeUnit.SECONDS)
                .readTimeout(readTimeoutSecond, TimeUnit.SECONDS)
                .writeTimeout(writeTimeoutSecond, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(tokenAuthenticator);
        // retryOnConnectionFailure lets OkHttp retry after a connection-level failure; the
        // interceptor runs again on each call that goes through this client.
        return builder.build();
    }

    /**
     * Outer state moves NONE to REQUESTING, then to VALID or FAILED; FAILED, or VALID after
     * expiry, goes back to REQUESTING on the next ensureToken call.
     */
    private static class TokenAuthenticator implements Interceptor {
        private static final String TAG = "TokenAuth";

        private String baseUrl;
        private String clientId;
        private String clientSecret;
        /**
         * A separate client without this interceptor, so the token call itself never goes back
         * into intercept.
         */
        private OkHttpClient httpClient;
        private com.google.gson.Gson gson = new com.google.gson.Gson();
        /**
         * Guards state, tokenObservable, accessToken and expiresAtMillis; the network callback
         * takes the same lock to publish its result.
         */
        private final Object lock = new Object();

        private int state = STATE_NONE;
        /**
         * A Completable over one TokenRequestSource, replaced each time ensureToken decides a new
         * token is needed.
         */
        private io.reactivex.Completable tokenObservable;
        private String accessToken = "";
        /**
         * Measured on the elapsedRealtime clock, so wall-clock changes do not move the expiry; -1
         * means no token yet.
         */
        private long expiresAtMillis = -1L;
        private String username = "";
        private String password = "";
        private static final int STATE_NONE = 0;
        private static final int STATE_REQUESTING = 1;
        private static final int STATE_VALID = 2;
        private static final int STATE_FAILED = 3;
        /**
         * Lower bound for token lifetime, 300 seconds; shorter or missing expires_in values are
         * raised to it.
         */
        private static final int MIN_EXPIRY_SECONDS = 5 * 60; // 5 minutes

        TokenAuthenticator(String baseUrl, String clientId, String clientSecret) {
            this.baseUrl = baseUrl;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            httpClient = new OkHttpClient();
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            // Blocks the OkHttp call thread until any token request in flight ends, so the header
            // decision below sees that request's outcome.
            ensureToken(true);

            // If we have valid token, use it
            if (state == STATE_VALID) {
                // When the token request failed, state is FAILED and the request goes out with no
                // header; the next request tries for a token again.
                Request request = chain.request()
                        .newBuilder()
                        .addHeader("Authorization", "Bearer " + accessToken)
                        .build();
                return chain.proceed(request);
            } else {
                // Without credentials no auth header is added and the request goes out as it is
                return chain.proceed(chain.request());
            }
        }

        /**
         * Does not block: it returns the current Completable, which may already be finished, or an
         * error when no credentials were ever set and so no Completable was created.
         */
        io.reactivex.Completable getTokenObservable() {
            ensureToken(false);
            if (tokenObservable != null) {
                return tokenObservable;
            }
            return io.reactivex.Completable.error(new Exception("Unknown credential"));
        }

        void setCredentials(String username, String password) {
            if (username == null) {
                username = "";
            }
            this.username = username;
            if (password == null) {
                password = "";
            }
            this.password = password;
        }

        /**
         * POSTs to baseUrl plus "auth/token" with the client id and secret as Basic auth and the
         * user credentials as form fields; the trailing slash added earlier keeps the path
         * correct.
         */
        private Request buildTokenRequest() {
            return new Request.Builder()
                    .url(baseUrl + "auth/token")
                    .addHeader("Authorization", Credentials.basic(clientId, clientSecret))
                    .post(new okhttp3.FormBody.Builder()
                            .add("username", this.username)
                            .add("password", this.password)
                            .add("grant_type", "password")
                            .build())
                    .build();
        }

        /**
         * Returns the parsed token or throws with a reason. A non-2xx response is closed and
         * reported with its code. For expires_in, 60 becomes 300 with a log line, a missing value
         * becomes 300, and 3600 is kept.
         */
        private TokenResponse parseTokenResponse(Response response) throws Exception {
            if (!response.isSuccessful()) {
                response.close();
                throw new Exception(
                        String.format("Error requesting token: Unsuccessful response (HttpCode=%d)", response.code())
                );
            }
            TokenResponse tokenResponse;
            try {
                // string() reads the whole body and closes it, so the response needs no further
                // cleanup on this path.
                String responseString = response.body().string();
                tokenResponse = gson.fromJson(responseString, TokenResponse.class);
            } catch (Exception ex) {
                throw new Exception("Error requesting token: Response has invalid format", ex);
            }

            // A missing or empty access_token counts as failure even on a 2xx response.
            if (TextUtils.isEmpty(tokenResponse.accessToken)) {
                throw new Exception("Error requesting token: Unknown access token");
            }

            // expires_in is optional; without it the token is kept for MIN_EXPIRY_SECONDS.
            if (tokenResponse.expiresIn == null) {
                tokenResponse.expiresIn = (long) MIN_EXPIRY_SECONDS;
            }
            if (tokenResponse.expiresIn < MIN_EXPIRY_SECONDS) {
                Log.d(TAG, String.format("Access token expired time smaller than %d", MIN_EXPIRY_SECONDS));
            }
            tokenResponse.expiresIn = Math.max(tokenResponse.expiresIn, MIN_EXPIRY_SECONDS);

            return tokenResponse;
        }

        /**
         * Decides under the lock but waits outside it, because the network callback must take the
         * same lock to set the state; waiting inside it would deadlock the callback and every
         * other request.
         */
        private void ensureToken(boolean blockUntilReady) {
            synchronized (lock) {
                if (username.isEmpty() || password.isEmpty()) {
                    // NO-OP
                    return;
                }
                // While a request is in flight no new one starts, so concurrent callers share the
                // same Completable.
                if (state != STATE_REQUESTING) {
                    // Check to see if we need a brand new token
                    long nowMillis = SystemClock.elapsedRealtime();
                    // A new token is needed in state NONE or FAILED, or when VALID but expired:
                    // with expiresAtMillis 10000 and now 10000, a request starts.
                    boolean needNewToken =
                            !(state == STATE_VALID && nowMillis < expiresAtMillis);
                    if (needNewToken) {
                        state = STATE_REQUESTING;
                        // Completable.create sends nothing until subscription; blockingAwait or a
                        // caller of getTokenObservable triggers TokenRequestSource.subscribe.
                        tokenObservable = io.reactivex.Completable.create(new TokenRequestSource());
                    }
                }
            }
            if (blockUntilReady) {
                // state is read outside the lock; if the callback has already finished, nothing
                // waits, and otherwise blockingAwait returns when the request completes or
                // rethrows its error.
                if (state == STATE_REQUESTING) {
                    // Wait for the token
                    tokenObservable.blockingAwait();
                }
            }
        }

        /**
         * One per token attempt: the first subscriber sends the request, subscribers arriving
         * while it is pending are queued, and subscribers arriving after it finishes get the
         * stored outcome at once. Its lock and state are separate from the outer ones with the
         * same names.
         */
        private class TokenRequestSource implements io.reactivex.CompletableOnSubscribe {
            private final int STATE_IDLE = 1;
            private final int STATE_PENDING = 2;
            private final int STATE_DONE = 3;
            private final Object lock = new Object();
            /**
             * Emitters waiting for the in-flight request; failAll or completeAll notifies them.
             */
            private ArrayList<io.reactivex.CompletableEmitter> subscribers = new ArrayList<>();

            private int state = STATE_IDLE;
            private Exception error = null;

            @Override
            public void subscribe(io.reactivex.CompletableEmitter subscriber) throws Exception {
                synchronized (lock) {
                    // Replays the finished outcome without a new network call.
                    if (state == STATE_DONE) {
                        if (error == null) {
                            subscriber.onComplete();
                        } else {
                            subscriber.onError(error);
                        }
                        return;
                    }
                    subscribers.add(subscriber);

                    if (state == STATE_PENDING) {
                         // no action required
                         return;
                    }
                    // Only the first subscriber gets here; it sends the request after leaving the
                    // lock so other subscribers are not held up.
                    state = STATE_PENDING;
                }

                Log.d(TAG, "Requesting token");

                Request request = buildTokenRequest();
                // enqueue runs the call asynchronously, and both callbacks run on an OkHttp
                // dispatcher thread.
                httpClient.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "Error requesting token: Unsuccessful response", e);

                        // The outer state is set before waiters are released, so a blocked
                        // intercept sees FAILED once blockingAwait returns.
                        synchronized (TokenAuthenticator.this.lock) { TokenAuthenticator.this.state = STATE_FAILED; }
                        failAll(e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        TokenResponse tokenResponse;
                        try {
                            tokenResponse = parseTokenResponse(response);
                        } catch (Exception ex) {
                            Log.e(TAG, ex.getMessage(), ex);

                            synchronized (TokenAuthenticator.this.lock) { TokenAuthenticator.this.state = STATE_FAILED; }
                            failAll(ex);
                            return;
                        }

                        synchronized (TokenAuthenticator.this.lock) {
                            // Token and expiry are published before completeAll, so waiting
                            // threads find VALID and the new token; with now 1000000 ms and
                            // expiresIn 300, expiry is 1300000 ms.
                            TokenAuthenticator.this.state = STATE_VALID;
                            accessToken = tokenResponse.accessToken;
                            expiresAtMillis = SystemClock.elapsedRealtime() +
                                    tokenResponse.expiresIn * 1000L;
                        }
                        Log.d(TAG, String.format("New token available. Will expire in %ds", tokenResponse.expiresIn));

                        completeAll();
                    }
                });
            }

            /**
             * Marks the attempt done with this error; the same error reaches waiting emitters now
             * and later subscribers through the replay in subscribe.
             */
            private void failAll(Exception ex) {
                synchronized (lock) {
                    state = STATE_DONE;
                    error = ex;
                    for (io.reactivex.CompletableEmitter subscriber : subscribers) {
                        subscriber.onError(error);
                    }
                }
            }

            /**
             * Marks the attempt done with no error; waiting emitters complete now and later
             * subscribers complete at once in subscribe.
             */
            private void completeAll() {
                synchronized (lock) {
                    state = STATE_DONE;
                    error = null;
                    for (io.reactivex.CompletableEmitter subscriber : subscribers) {
                        subscriber.onComplete();
                    }
                }
            }
        }
    }

    /**
     * Gson fills the fields from the JSON names; expiresIn is a boxed Long so a missing field
     * reads as null, which parseTokenResponse replaces with the minimum.
     */
    private class TokenResponse {
        @com.google.gson.annotations.SerializedName("access_token")
        String accessToken;
        @com.google.gson.annotations.SerializedName("expires_in")
        Long expiresIn;
    }
}
