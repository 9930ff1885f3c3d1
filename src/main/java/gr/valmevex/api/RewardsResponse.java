/*
 * Maps a reply whose data object holds a rows array of rewards, each with an id, name,
 * description, image and points.
 */
package gr.valmevex.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RewardsResponse extends BaseResponse {

    @SerializedName("data")
    private RewardList data;

    public RewardList getData() {
        return data;
    }

    public static class RewardList implements Serializable {

        @SerializedName("rows")
        private List<Reward> rows;

        /**
         * Never returns null: a missing rows key is swapped for an empty list, stored so that
         * later calls return the same list.
         */
        public List<Reward> getRows() {
            if (rows == null) {
                rows = new ArrayList<>();
            }

            return rows;
        }

    }

    public static class Reward implements Serializable {

        @SerializedName("id")
        private int id;

        @SerializedName("name")
        private String name;

        @SerializedName("description")
        private String description;

        @SerializedName("image")
        private String image;

        /**
         * Boxed, unlike id, so a missing points key stays null instead of zero; unboxing it
         * without a check can throw.
         */
        @SerializedName("points")
        private Integer points;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getImage() {
            return image;
        }

        public Integer getPoints() {
            return points;
        }

    }

}
