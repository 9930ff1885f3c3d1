/*
 * Fetches the customer profile with a bearer token. It yields the data object re-serialized as
 * JSON text, not as a typed model, so parsing is left to the caller.
 */
package gr.valmevex.network.task;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

import gr.valmevex.ApiTask;
import gr.valmevex.api.RawResponse;
import gr.valmevex.error.TokenExpiredException;
import gr.valmevex.network.NetworkManager;

public class GetProfileTask extends ApiTask<RawResponse, String> {
    private String token;

    public GetProfileTask(String token) {
        this.token = token;
    }

    @Override
    protected void processResponse(Response<RawResponse> response) {
        // 401 maps to TokenExpiredException. Any other non-2xx status fails with its code in the
        // message.
        if (!response.isSuccessful()) {
            if (response.code() == 401) {
                failTask(new TokenExpiredException());
            } else {
                failTask("Received unexpected Status Code [" + response.code() + "].");
            }
        } else {
            RawResponse apiResponse = response.body();
            if (apiResponse == null) {
                failTask("Response body is empty or corrupt.");
            } else {
                JsonObject element = apiResponse.getData();
                if (element == null) {
                    failTask("Response data is empty or corrupt.");
                } else {
                    // JsonObject.toString writes compact JSON. An empty data object gives "{}",
                    // which is not empty, so it passes the check below.
                    String value = element.toString();

                    if (TextUtils.isEmpty(value)) {
                        failTask("Response data is empty or corrupt.");
                    } else {
                        setResult(value);
                    }
                }
            }
        }
    }

    @Override
    protected Call<RawResponse> createRequest() {
        return NetworkManager.getInstance().getCustomerApi().getProfile("Bearer " + token);
    }
}
