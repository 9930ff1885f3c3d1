/*
 * Declares the store calls: paged lists of nearby stores and redeemable products, redeeming a cart
 * item, checking in with a QR code, and fetching the beacons tied to a QR code. Each call takes
 * the full Authorization header value.
 */
package gr.valmevex.network;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.POST;
import retrofit2.http.Query;

import gr.valmevex.api.BeaconsResponse;
import gr.valmevex.api.CartItem;
import gr.valmevex.api.EmptyDataResponse;
import gr.valmevex.api.PointsResponse;
import gr.valmevex.api.QrCodeRequest;
import gr.valmevex.api.RewardsResponse;
import gr.valmevex.api.StoresResponse;

public interface StoreApi {
    /**
     * Retrofit leaves out any query parameter whose value is null. That is why latitude, longitude
     * and sort are nullable objects, while page, page_size and radius are ints and are always
     * sent.
     */
    @GET("stores/nearby")
    Call<StoresResponse> getNearbyStores(@Header("Authorization") String authorization,
                                         @Query("page") int page,
                                         @Query("page_size") int pageSize,
                                         @Query("latitude") Double latitude,
                                         @Query("longitude") Double longitude,
                                         @Query("radius") int radius,
                                         @Query("sort") String sort);


    @GET("stores/{store_id}/redeem-products")
    Call<RewardsResponse> getRedeemProducts(@Header("Authorization") String authorization,
                                                    @Path("store_id")int storeId,
                                                    @Query("page") int page,
                                                    @Query("page_size") int pageSize);

    @POST("stores/redeem")
    Call<EmptyDataResponse> redeemStore(@Header("Authorization")String authorization, @Body CartItem cartItem);

    @POST("stores/checkin")
    Call<PointsResponse> checkIn(@Header("Authorization") String authorization, @Body QrCodeRequest request);

    /**
     * Retrofit URL-encodes the QR code as a single path segment, so a character such as '/' is
     * escaped and cannot split the path.
     */
    @GET("stores/qr-beacons/{qr_code}")
    Call<BeaconsResponse> getQrBeacon(@Header("Authorization")String authorization, @Path("qr_code")String qrCode);
}
