/*
 * Requests one page of promotions with a bearer token and maps each response row into a model
 * Promotion, yielding the list. page and pageSize pass to the query unchanged. The result keeps
 * the server's row order, and an empty rows list yields an empty list rather than a failure.
 */
package gr.valmevex.network.task;

import retrofit2.Call;
import retrofit2.Response;

import gr.valmevex.ApiTask;
import gr.valmevex.api.PromotionsResponse;
import gr.valmevex.error.TokenExpiredException;
import gr.valmevex.model.Promotion;
import gr.valmevex.network.NetworkManager;

import java.util.ArrayList;
import java.util.List;

public class GetPromotionsTask extends ApiTask<PromotionsResponse, List<Promotion>> {
    private String token;
    private int page;
    private int pageSize;

    public GetPromotionsTask(String token, int page, int pageSize) {
        this.token = token;
        this.page = page;
        this.pageSize = pageSize;
    }

    @Override
    protected void processResponse(Response<PromotionsResponse> response) {
        // 401 becomes TokenExpiredException. Any other non-2xx code fails with its number in the
        // message.
        if (!response.isSuccessful()) {
            if (response.code() == 401) {
                failTask(new TokenExpiredException());
            } else {
                failTask("Received unexpected Status Code [" + response.code() + "].");
            }
        } else {
            PromotionsResponse apiResponse = response.body();
            if (apiResponse == null) {
                failTask("Response body is empty or corrupt.");
            } else {
                PromotionsResponse.PromotionList promotionList = apiResponse.getData();
                // Null data fails with the same message as a null body, so the two cases cannot be
                // told apart from the text.
                if (promotionList == null) {
                    failTask("Response body is empty or corrupt.");
                } else {
                    // Capacity equals the row count; a null rows list would throw here rather than
                    // reach failTask.
                    List<Promotion> promotions = new ArrayList<>(promotionList.getRows().size());

                    // Copies six fields per row: id, title, subtitle, image, url and creation
                    // time. These arguments must stay aligned with the parameter order of the
                    // Promotion constructor.
                    for (PromotionsResponse.Promotion promotion : promotionList.getRows()) {
                        promotions.add(new Promotion(
                                promotion.getId(),
                                promotion.getTitle(),
                                promotion.getSubtitle(),
                                promotion.getImage(),
                                promotion.getUrl(),
                                promotion.getCreatedAt()));
                    }

                    setResult(promotions);
                }
            }
        }
    }

    @Override
    protected Call<PromotionsResponse> createRequest() {
        // page and pageSize are sent as page and page_size, after the fixed has_checkin=false
        // filter.
        return NetworkManager.getInstance().getPromotionApi().getPromotions(
                "Bearer " + token, page, pageSize);
    }
}
