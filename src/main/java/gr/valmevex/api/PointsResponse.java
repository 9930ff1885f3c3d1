/*
 * Maps a reply's data object into PointsEarned, which holds the store id, the store name and the
 * points earned.
 */
package gr.valmevex.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PointsResponse extends BaseResponse {

    @SerializedName("data")
    private PointsEarned data;

    public PointsEarned getData() {
        return data;
    }

    public static class PointsEarned implements Serializable {

        /**
         * Primitive ints default to zero when their keys are missing, so a zero store id or point
         * count can mean either absent or actually sent.
         */
        @SerializedName("store_id")
        private int storeId;

        @SerializedName("store_name")
        private String storeName;

        @SerializedName("points_earned")
        private int pointsEarned;

        public int getStoreId() {
            return storeId;
        }

        public int getPointsEarned() {
            return pointsEarned;
        }

        public String getStoreName() {
            return storeName;
        }

    }

}
