/*
 * Maps a reply whose data object holds a rows array of promotions: PromotionsResponse wraps a
 * PromotionList, which wraps Promotion entries with an id, title, subtitle, image, url and
 * creation time.
 */
package gr.valmevex.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PromotionsResponse extends BaseResponse {

    @SerializedName("data")
    private PromotionList data;

    public PromotionList getData() {
        return data;
    }

    public static class PromotionList implements Serializable {

        @SerializedName("rows")
        private List<Promotion> rows;

        /**
         * Never returns null: a missing rows key is replaced once with an empty list, which is
         * kept and returned on later calls.
         */
        public List<Promotion> getRows() {
            if (rows == null) {
                rows = new ArrayList<>();
            }

            return rows;
        }

    }

    public static class Promotion implements Serializable {

        @SerializedName("id")
        private int id;

        @SerializedName("title")
        private String title;

        @SerializedName("subtitle")
        private String subtitle;

        @SerializedName("image")
        private String image;

        @SerializedName("url")
        private String url;

        /**
         * Gson parses this from created_at using its date handling, so the text must match the
         * date format that the Gson instance uses.
         */
        @SerializedName("created_at")
        private Date createdAt;

        /**
         * Zero when the id key is missing, as for any primitive int.
         */
        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getImage() {
            return image;
        }

        public String getUrl() {
            return url;
        }

        public Date getCreatedAt() {
            return createdAt;
        }

    }

}
