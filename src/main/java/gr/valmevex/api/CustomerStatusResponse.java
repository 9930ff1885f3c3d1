/*
 * Maps the data.is_old_customer flag of a reply.
 */
package gr.valmevex.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CustomerStatusResponse extends BaseResponse {

    @SerializedName("data")
    private CustomerStatus data;

    public CustomerStatus getData() {
        return data;
    }

    public static class CustomerStatus implements Serializable {

        @SerializedName("is_old_customer")
        private Boolean isOldCustomer;

        /**
         * Returns the boxed flag, which stays null when the key is absent, so unboxing it directly
         * can throw.
         */
        public Boolean isOldCustomer() {
            return isOldCustomer;
        }

    }

}
