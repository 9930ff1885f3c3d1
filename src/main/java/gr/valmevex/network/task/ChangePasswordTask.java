/*
 * Sends the old, new and confirmation passwords with a bearer token and yields the token string
 * the server returns. Any non-2xx status fails the task, with 401 mapped to TokenExpiredException.
 * A missing body, a missing data object or an empty token also fails it.
 */
package gr.valmevex.network.task;

import android.text.TextUtils;

import retrofit2.Call;
import retrofit2.Response;

import gr.valmevex.ApiTask;
import gr.valmevex.api.PasswordChange;
import gr.valmevex.api.TokenResponse;
import gr.valmevex.error.TokenExpiredException;
import gr.valmevex.network.NetworkManager;

public class ChangePasswordTask extends ApiTask<TokenResponse, String> {
    private String token;
    private String oldPassword;
    private String newPassword;
    private String confirmPassword;

    public ChangePasswordTask(String token, String oldPassword, String newPassword, String confirmPassword) {
        this.token = token;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.confirmPassword = confirmPassword;
    }

    @Override
    protected void processResponse(Response<TokenResponse> response) {
        // 401 is the only status with its own exception, so callers can treat it as an expired
        // session. Every other code, such as 400 or 500, fails with a message that carries the
        // number.
        if (!response.isSuccessful()) {
            if (response.code() == 401) {
                failTask(new TokenExpiredException());
            } else {
                failTask("Received unexpected Status Code [" + response.code() + "].");
            }
        } else {
            TokenResponse apiResponse = response.body();
            if (apiResponse == null) {
                failTask("Response body is empty or corrupt.");
            } else {
                TokenResponse.TokenData data = apiResponse.getData();
                if (data == null) {
                    failTask("Response data is empty or corrupt.");
                } else {
                    String value = data.getToken();
                    // TextUtils.isEmpty rejects both null and the empty string, so a blank token
                    // never reaches setResult.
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
    protected Call<TokenResponse> createRequest() {
        // The three passwords are sent exactly as given; nothing in this method compares the new
        // and confirmation values.
        return NetworkManager.getInstance().getCustomerApi().changePassword(
                "Bearer " + token, new PasswordChange(oldPassword, newPassword, confirmPassword));
    }
}
