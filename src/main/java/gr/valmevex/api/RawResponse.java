package gr.valmevex.api;

import com.google.gson.annotations.SerializedName;
import com.google.gson.n;

/**
 * Response whose data is kept as an unparsed JSON tree.
 */
public class RawResponse extends BaseResponse {

    /**
     * Kept as a raw JSON tree so callers can read whatever shape the data takes.
     */
    @SerializedName("data")
    private n data;

    public n getData() {
        return data;
    }
}
