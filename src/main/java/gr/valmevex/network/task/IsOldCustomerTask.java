package gr.valmevex.network.task;

import retrofit2.Call;
import retrofit2.Response;

import gr.valmevex.ApiTask;
import gr.valmevex.api.CustomerStatusResponse;
import gr.valmevex.api.LoginIdentifier;
import gr.valmevex.network.NetworkManager;

/**
 * No token is sent; any non-2xx code, including 401, is a plain status error.
 */
public class IsOldCustomerTask extends ApiTask<CustomerStatusResponse, Boolean> {
    private String email;

    public IsOldCustomerTask(String email) {
        this.email = email;
    }

    @Override
    protected void onResponse(Response<CustomerStatusResponse> response) {
        if (!response.isSuccessful()) {
            onError("Received unexpected Status Code [" + response.code() + "].");
        } else {
            CustomerStatusResponse apiResponse = response.body();
            if (apiResponse == null) {
                onError("Response body is empty or corrupt.");
            } else {
                CustomerStatusResponse.CustomerStatus status = apiResponse.getData();
                if (status == null) {
                    onError("Response data is empty or corrupt.");
                } else {
                    // Boxed Boolean so a missing field is caught as null instead of silently
                    // becoming false.
                    Boolean oldCustomer = status.isOldCustomer();
                    if (oldCustomer == null) {
                        onError("Response data is empty or corrupt.");
                    } else {
                        onSuccess(oldCustomer);
                    }
                }
            }
        }
    }

    @Override
    protected Call<CustomerStatusResponse> createCall() {
        return NetworkManager.getInstance().getAuthApi().isOldCustomer(new LoginIdentifier(email));
    }
}
