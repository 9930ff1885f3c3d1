/*
 * Redeems one product at one store by posting a CartItem of the store and product ids with a
 * bearer token.
 */
package gr.valmevex.network.task;

import retrofit2.Call;
import retrofit2.Response;

import gr.valmevex.ApiTask;
import gr.valmevex.api.CartItem;
import gr.valmevex.api.EmptyDataResponse;
import gr.valmevex.error.TokenExpiredException;
import gr.valmevex.network.NetworkManager;

/**
 * Success is silent: setResult is never called, only failTask on failure.
 */
public class RedeemStoreTask extends ApiTask<EmptyDataResponse, Void> {
    private String token;
    private int storeId;
    private int productId;

    public RedeemStoreTask(String token, int storeId, int productId) {
        this.token = token;
        this.storeId = storeId;
        this.productId = productId;
    }

    @Override
    protected void processResponse(Response<EmptyDataResponse> response) {
        // 401 becomes TokenExpiredException. Other non-2xx codes fail with their number.
        if (!response.isSuccessful()) {
            if (response.code() == 401) {
                failTask(new TokenExpiredException());
            } else {
                failTask("Received unexpected Status Code [" + response.code() + "].");
            }
        } else {
            EmptyDataResponse apiResponse = response.body();
            if (apiResponse == null) {
                failTask("Response body is empty or corrupt.");
            } else {
                // A 2xx reply still counts as a failure when its data object is null. For example,
                // a body of {} parses with null data and fails here.
                if (apiResponse.getData() == null) {
                    failTask("Response body is empty or corrupt.");
                }
            }
        }
    }

    @Override
    protected Call<EmptyDataResponse> createRequest() {
        // CartItem takes storeId first and productId second. Both are ints, so swapping them would
        // still compile.
        return NetworkManager.getInstance().getStoreApi().redeemStore(
                "Bearer " + token, new CartItem(storeId, productId));
    }
}
