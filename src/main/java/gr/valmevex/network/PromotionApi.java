/*
 * Declares the promotion list and delete calls, each authorized by a header value the caller
 * supplies.
 */
package gr.valmevex.network;

import retrofit2.Call;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

import gr.valmevex.api.PromotionsResponse;

public interface PromotionApi {
    /**
     * The fixed has_checkin filter stays in the path, and Retrofit appends page and page_size
     * after it, e.g. promotions?has_checkin=false&page=2&page_size=20.
     */
    @GET("promotions?has_checkin=false")
    Call<PromotionsResponse> getPromotions(@Header("Authorization")String authorization, @Query("page")int page, @Query("page_size")int pageSize);

    @DELETE("promotions/{id}")
    Call<Void> deletePromotion(@Header("Authorization")String authorization, @Path("id")int promotionId);
}
