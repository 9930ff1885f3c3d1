/*
 * Holds one process-wide set of Retrofit service proxies, built by initialize(Context) and read
 * through getInstance(). A single OkHttpClient backs two Retrofit instances: one serves the api/v1
 * services and one serves the OAuth host. That client adds fixed JSON headers and has 10-second
 * connect and read timeouts. getInstance throws until initialize has run. Each later initialize
 * replaces the instance and every proxy it holds.
 */
package gr.valmevex.network;

import android.content.Context;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import converter.gson.GsonConverterFactory;

import gr.valmevex.utils.JsonParser;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class NetworkManager {
    private static final String TAG = NetworkManager.class.getSimpleName();

    private static NetworkManager instance;

    private Context context;

    private Retrofit apiRetrofit;
    private AuthApi authApi;
    private StoreApi storeApi;
    private PromotionApi promotionApi;
    private CustomerApi customerApi;

    private Retrofit authRetrofit;
    private OAuthApi oauthApi;

    private NetworkManager(Context context) {
        // Keeps the application context, so the singleton does not hold on to the Activity or
        // Service that was passed in.
        this.context = context.getApplicationContext();

        // header interceptor
        HeadersInterceptor headersInterceptor = new HeadersInterceptor();
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(headersInterceptor)
                .readTimeout(10, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();

        apiRetrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("rewards.server", "https://api.rewards.example") + "/api/v1/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(JsonParser.getGson()))
                .build();

        authApi = apiRetrofit.create(AuthApi.class);
        storeApi = apiRetrofit.create(StoreApi.class);
        promotionApi = apiRetrofit.create(PromotionApi.class);
        customerApi = apiRetrofit.create(CustomerApi.class);

        // Uses the same client and Gson setup as the api instance, so both share the header
        // interceptor, the timeouts and the connection pool. Only the base path differs.
        authRetrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("rewards.server", "https://auth.rewards.example") + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(JsonParser.getGson()))
                .build();

        oauthApi = authRetrofit.create(OAuthApi.class);
    }

    public static NetworkManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call NetworkManager.initialize() prior calling this " +
                    "method.");
        }

        return instance;
    }

    /**
     * Synchronized so that two concurrent initializations do not interleave. The context check
     * fails fast, before any client is built.
     */
    public static synchronized void initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("Argument [context] cannot be NULL.");
        }

        instance = new NetworkManager(context);
    }

    public AuthApi getAuthApi() {
        return authApi;
    }

    public StoreApi getStoreApi() {
        return storeApi;
    }

    public PromotionApi getPromotionApi() {
        return promotionApi;
    }

    public CustomerApi getCustomerApi() {
        return customerApi;
    }

    public OAuthApi getOAuthApi() {
        return oauthApi;
    }

    /*
     * HTTP HEADERS INTERCEPTOR
     */
    private class HeadersInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            // header() replaces any value already set under the same name rather than adding a
            // second header.
            Request requestWithHeader = chain.request().newBuilder()
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("Accept-Charset", "UTF-8")
                    .build();

            return chain.proceed(requestWithHeader);
        }
    }

}
