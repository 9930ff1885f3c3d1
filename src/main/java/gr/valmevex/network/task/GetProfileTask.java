package gr.valmevex.network.task;

import android.text.TextUtils;

import com.google.gson.n;

import retrofit2.Call;
import retrofit2.Response;

import gr.valmevex.ApiTask;
import gr.valmevex.api.RawResponse;
import gr.valmevex.error.TokenExpiredException;
import gr.valmevex.network.NetworkManager;

/**
 * Delivers the profile data as its raw JSON text for the caller to parse.
 */
public class GetProfileTask extends ApiTask<RawResponse, String> {
    private String token;

    public GetProfileTask(String token) {
        this.token = token;
    }

    @Override
    protected void onResponse(Response<RawResponse> response) {
        if (!response.isSuccessful()) {
            if (response.code() == 401) {
                onError(new TokenExpiredException());
            } else {
                onError("Received unexpected Status Code [" + response.code() + "].");
            }
        } else {
            RawResponse apiResponse = response.body();
            if (apiResponse == null) {
                onError("Response body is empty or corrupt.");
            } else {
                // getData() returns a Gson tree element, kept unparsed.
                n element = apiResponse.getData();
                if (element == null) {
                    onError("Response data is empty or corrupt.");
                } else {
                    // toString() serializes the element back to JSON, so an object arrives as text
                    // like "{...}".
                    String value = element.toString();

                    if (TextUtils.isEmpty(value)) {
                        onError("Response data is empty or corrupt.");
                    } else {
                        onSuccess(value);
                    }
                }
            }
        }
    }

    @Override
    protected Call<RawResponse> createCall() {
        return NetworkManager.getInstance().getCustomerApi().getProfile("Bearer " + token);
    }
}
