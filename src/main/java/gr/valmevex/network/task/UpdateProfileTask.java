/*
 * Sends an edited profile, wrapped in a ProfileRequest, to the profile endpoint with a bearer
 * token.
 */
package gr.valmevex.network.task;

import retrofit2.Call;
import retrofit2.Response;

import gr.valmevex.ApiTask;
import gr.valmevex.api.ProfileRequest;
import gr.valmevex.error.TokenExpiredException;
import gr.valmevex.model.EditableProfile;
import gr.valmevex.network.NetworkManager;

/**
 * Response body is ignored; success is signalled only by no failTask call.
 */
public class UpdateProfileTask extends ApiTask<Object, Void> {
    private String token;
    private EditableProfile profile;

    public UpdateProfileTask(String token, EditableProfile profile) {
        this.token = token;
        this.profile = profile;
    }

    @Override
    protected void processResponse(Response<Object> response) {
        // Any 2xx counts as success, whatever the body holds. 401 becomes TokenExpiredException,
        // and other codes fail with their number.
        if (!response.isSuccessful()) {
            if (response.code() == 401) {
                failTask(new TokenExpiredException());
            } else {
                failTask("Received unexpected Status Code [" + response.code() + "].");
            }
        }
    }

    @Override
    protected Call<Object> createRequest() {
        return NetworkManager.getInstance().getCustomerApi().updateProfile(
                "Bearer " + token, new ProfileRequest(profile));
    }
}
