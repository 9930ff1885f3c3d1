/*
 * Exchanges an ID token for a JWT through the auth exchange endpoint and yields the JWT string.
 */
package gr.valmevex.network.task;

import android.text.TextUtils;

import retrofit2.Call;
import retrofit2.Response;

import gr.valmevex.ApiTask;
import gr.valmevex.api.IdTokenRequest;
import gr.valmevex.api.JwtResponse;
import gr.valmevex.network.NetworkManager;

public class ExchangeTokenTask extends ApiTask<JwtResponse, String> {
    /**
     * Sent in the request body, not as an Authorization header.
     */
    private String token;

    public ExchangeTokenTask(String token) {
        this.token = token;
    }

    @Override
    protected void processResponse(Response<JwtResponse> response) {
        // This task has no 401 branch because the exchange sends no bearer token. Every non-2xx
        // code, 401 included, fails with the generic status message.
        if (!response.isSuccessful()) {
            failTask("Received unexpected Status Code [" + response.code() + "].");
        } else {
            JwtResponse apiResponse = response.body();
            if (apiResponse == null) {
                failTask("Response body is empty or corrupt.");
            } else {
                if (apiResponse.getData() == null) {
                    failTask("Response data is empty or corrupt.");
                } else {
                    String jwt = apiResponse.getData().getJwt();
                    // A null JWT and an empty JWT both fail, so a successful result is always a
                    // non-empty string.
                    if (TextUtils.isEmpty(jwt)) {
                        failTask("JWT token is empty or corrupt.");
                    } else {
                        setResult(jwt);
                    }
                }
            }
        }
    }

    @Override
    protected Call<JwtResponse> createRequest() {
        return NetworkManager.getInstance().getAuthApi().exchangeToken(new IdTokenRequest(token));
    }
}
