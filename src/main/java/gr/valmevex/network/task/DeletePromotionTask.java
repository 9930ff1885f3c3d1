/*
 * Deletes one promotion by id with a bearer token. Only the status code matters here, because the
 * Void body type has nothing to parse.
 */
package gr.valmevex.network.task;

import retrofit2.Call;
import retrofit2.Response;

import gr.valmevex.ApiTask;
import gr.valmevex.error.TokenExpiredException;
import gr.valmevex.network.NetworkManager;

/**
 * Success is signalled only by the absence of a failTask call; no setResult is called here.
 */
public class DeletePromotionTask extends ApiTask<Void, Void> {
    private String token;
    private int promotionId;

    public DeletePromotionTask(String token, int promotionId) {
        this.token = token;
        this.promotionId = promotionId;
    }

    @Override
    protected void processResponse(Response<Void> response) {
        // Any 2xx, including 204 No Content, completes without a failure. 401 becomes
        // TokenExpiredException, and other codes such as 404 fail with a message containing the
        // number.
        if (!response.isSuccessful()) {
            if (response.code() == 401) {
                failTask(new TokenExpiredException());
            } else {
                failTask("Received unexpected Status Code [" + response.code() + "].");
            }
        }
    }

    @Override
    protected Call<Void> createRequest() {
        return NetworkManager.getInstance().getPromotionApi().deletePromotion(
                "Bearer " + token, promotionId);
    }
}
