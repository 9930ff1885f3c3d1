/*
 * Fetches one page of products redeemable at a given store and maps each reward row into a
 * RedeemProduct. It copies id, name, description, image and points. The store id goes into the
 * path and page and pageSize into the query, e.g. stores/7/redeem-products?page=1&page_size=20.
 */
package gr.valmevex.network.task;

import retrofit2.Call;
import retrofit2.Response;

import gr.valmevex.ApiTask;
import gr.valmevex.api.RewardsResponse;
import gr.valmevex.error.TokenExpiredException;
import gr.valmevex.model.RedeemProduct;
import gr.valmevex.network.NetworkManager;

import java.util.ArrayList;
import java.util.List;

public class GetRedeemProductsTask extends ApiTask<RewardsResponse, List<RedeemProduct>> {
    private String token;
    private int storeId;
    private int page;
    private int pageSize;

    public GetRedeemProductsTask(String token, int storeId, int page, int pageSize) {
        this.token = token;
        this.storeId = storeId;
        this.page = page;
        this.pageSize = pageSize;
    }

    @Override
    protected void processResponse(Response<RewardsResponse> response) {
        // 401 becomes TokenExpiredException so the caller can treat the session as expired. Other
        // non-2xx codes fail with their number.
        if (!response.isSuccessful()) {
            if (response.code() == 401) {
                failTask(new TokenExpiredException());
            } else {
                failTask("Received unexpected Status Code [" + response.code() + "].");
            }
        } else {
            RewardsResponse apiResponse = response.body();
            if (apiResponse == null) {
                failTask("Response body is empty or corrupt.");
            } else {
                RewardsResponse.RewardList rewardList = apiResponse.getData();
                // Null data fails with the same message as a null body.
                if (rewardList == null) {
                    failTask("Response body is empty or corrupt.");
                } else {
                    // The list is sized to the row count. A null rows list throws here rather than
                    // reaching failTask, and an empty one yields an empty result.
                    List<RedeemProduct> products = new ArrayList<>(rewardList.getRows().size());

                    for (RewardsResponse.Reward reward : rewardList.getRows()) {
                        products.add(new RedeemProduct(
                                reward.getId(),
                                reward.getName(),
                                reward.getDescription(),
                                reward.getImage(),
                                reward.getPoints()));
                    }

                    setResult(products);
                }
            }
        }
    }

    @Override
    protected Call<RewardsResponse> createRequest() {
        return NetworkManager.getInstance().getStoreApi().getRedeemProducts(
                "Bearer " + token, storeId, page, pageSize);
    }
}
