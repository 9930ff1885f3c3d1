/*
 * Turns a username and password into an OAuth password-grant request and reduces the reply to a
 * yes/no result. createRequest builds the call from the three values held since construction.
 * processResponse then fails the task on a non-success status or a missing body, and otherwise
 * sets the result to whether an access token came back.
 */
package gr.valmevex.api.auth;

import android.text.TextUtils;

import retrofit2.Call;
import retrofit2.Response;

import gr.valmevex.ApiTask;
import gr.valmevex.network.NetworkManager;
import gr.valmevex.api.AccessTokenResponse;
import gr.valmevex.api.PasswordGrantRequest;

public class LoginTask extends ApiTask<AccessTokenResponse, Boolean> {

    private String clientId;
    private String username;
    private String password;

    public LoginTask(String clientId, String username, String password) {
        this.clientId = clientId;
        this.username = username;
        this.password = password;
    }

    @Override
    protected void processResponse(Response<AccessTokenResponse> response) {
        if (!response.isSuccessful()) {
            this.failTask("Received unexpected Status Code [" + response.code() + "].");
            return;
        }

        AccessTokenResponse body = response.body();
        if (body == null) {
            this.failTask("Response body is empty or corrupt.");
            return;
        }

        // TextUtils.isEmpty treats null and "" alike, so a successful reply without a token sets
        // false instead of failing the task.
        this.setResult(!TextUtils.isEmpty(body.getAccessToken()));
    }

    @Override
    protected Call<AccessTokenResponse> createRequest() {
        return NetworkManager.getInstance().getOAuthApi().login(
                new PasswordGrantRequest(clientId, "Username-Password-Authentication", "password", username, password));
    }

}
