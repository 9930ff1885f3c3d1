package gr.valmevex.api;

import com.google.gson.annotations.SerializedName;
import com.google.gson.JsonObject;

/**
 * Response whose data is kept as an unparsed JSON tree.
 */
public class RawResponse extends BaseResponse {

    /**
     * Kept as a raw JSON tree so callers can read whatever shape the data takes.
     */
    @SerializedName("data")
    private JsonObject data;

    public JsonObject getData() {
        return data;
    }
}
