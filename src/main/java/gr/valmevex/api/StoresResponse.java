/*
 * Maps a reply whose data object holds a rows array of stores: StoresResponse wraps a StoreList,
 * which wraps Store entries describing each store's identity, contact details, position and
 * points.
 */
package gr.valmevex.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StoresResponse extends BaseResponse {

    @SerializedName("data")
    private StoreList data;

    public StoreList getData() {
        return data;
    }

    public static class StoreList implements Serializable {

        @SerializedName("rows")
        private List<Store> rows;

        /**
         * Never returns null: a missing rows key is replaced by an empty list, which is kept for
         * later calls.
         */
        public List<Store> getRows() {
            if (rows == null) {
                rows = new ArrayList<>();
            }

            return rows;
        }
    }

    public static class Store implements Serializable {

        /**
         * Distance, latitude, longitude and points are boxed, so each is null when its key is
         * missing, while id, a primitive, falls back to zero.
         */
        @SerializedName("distance")
        private Float distance;

        @SerializedName("address")
        private String address;

        @SerializedName("store_code")
        private String storeCode;

        @SerializedName("store_name")
        private String storeName;

        @SerializedName("store_type")
        private String storeType;

        @SerializedName("store_logo")
        private String storeLogo;

        /**
         * Location is a string kept apart from the numeric latitude and longitude; nothing here
         * links the two or checks them against each other.
         */
        @SerializedName("location")
        private String location;

        @SerializedName("id")
        private int id;

        @SerializedName("latitude")
        private Double latitude;

        @SerializedName("longitude")
        private Double longitude;

        @SerializedName("points")
        private Integer points;

        @SerializedName("contact_number")
        private String contactNumber;

        public int getId() {
            return id;
        }

        public String getStoreCode() {
            return storeCode;
        }

        public String getStoreType() {
            return storeType;
        }

        public String getLocation() {
            return location;
        }

        public String getStoreName() {
            return storeName;
        }

        public String getAddress() {
            return address;
        }

        public String getContactNumber() {
            return contactNumber;
        }

        public String getStoreLogo() {
            return storeLogo;
        }

        /**
         * Returns null when the reply had no distance; auto-unboxing it into a float without a
         * check throws.
         */
        public Float getDistance() {
            return distance;
        }

        /**
         * Latitude and longitude are read independently, so one may be null while the other is
         * set.
         */
        public Double getLatitude() {
            return latitude;
        }

        public Double getLongitude() {
            return longitude;
        }

        public Integer getPoints() {
            return points;
        }
    }

}
