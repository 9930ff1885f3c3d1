/*
 * Maps a reply whose data object is read but has no fields, so any keys inside it are ignored.
 */
package gr.valmevex.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EmptyDataResponse extends BaseResponse {

    @SerializedName("data")
    private EmptyData data;

    public EmptyData getData() {
        return data;
    }

    public static class EmptyData implements Serializable {
    }
}
