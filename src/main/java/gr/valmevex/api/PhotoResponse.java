/*
 * Maps the data.profile_photo string of a reply through the PhotoData wrapper.
 */
package gr.valmevex.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PhotoResponse extends BaseResponse {

    @SerializedName("data")
    private PhotoData data;

    public PhotoData getData() {
        return data;
    }

    public static class PhotoData implements Serializable {

        @SerializedName("profile_photo")
        private String profilePhoto;

        /**
         * Returns the profile_photo string as received, or null when that key is missing.
         */
        public String getProfilePhoto() {
            return profilePhoto;
        }

    }

}
