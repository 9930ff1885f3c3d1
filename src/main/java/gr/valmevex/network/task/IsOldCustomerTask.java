/*
 * Asks the auth API whether an email belongs to an existing customer and yields the server's
 * answer as a Boolean. No token is sent.
 */
package gr.valmevex.network.task;

import retrofit2.Call;
import retrofit2.Response;

import gr.valmevex.ApiTask;
import gr.valmevex.api.CustomerStatusResponse;
import gr.valmevex.api.LoginIdentifier;
import gr.valmevex.network.NetworkManager;

public class IsOldCustomerTask extends ApiTask<CustomerStatusResponse, Boolean> {
    private String email;

    public IsOldCustomerTask(String email) {
        this.email = email;
    }

    @Override
    protected void processResponse(Response<CustomerStatusResponse> response) {
        // Because no bearer token is sent, there is no 401 branch. Every non-2xx code gets the
        // generic status message.
        if (!response.isSuccessful()) {
            failTask("Received unexpected Status Code [" + response.code() + "].");
        } else {
            CustomerStatusResponse apiResponse = response.body();
            if (apiResponse == null) {
                failTask("Response body is empty or corrupt.");
            } else {
                CustomerStatusResponse.CustomerStatus status = apiResponse.getData();
                if (status == null) {
                    failTask("Response data is empty or corrupt.");
                } else {
                    // The boxed Boolean lets an absent flag arrive as null and fail, instead of
                    // being read as false.
                    Boolean oldCustomer = status.isOldCustomer();
                    if (oldCustomer == null) {
                        failTask("Response data is empty or corrupt.");
                    } else {
                        setResult(oldCustomer);
                    }
                }
            }
        }
    }

    @Override
    protected Call<CustomerStatusResponse> createRequest() {
        return NetworkManager.getInstance().getAuthApi().isOldCustomer(new LoginIdentifier(email));
    }
}
