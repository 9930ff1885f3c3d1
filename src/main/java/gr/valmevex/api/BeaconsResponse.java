/*
 * Maps a reply whose data object holds a Beacons array into nested types: the response wraps a
 * BeaconList, which wraps Beacon entries of key, major and minor strings.
 */
package gr.valmevex.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BeaconsResponse extends BaseResponse {

    @SerializedName("data")
    private BeaconList data;

    public BeaconList getData() {
        return data;
    }

    public static class BeaconList implements Serializable {

        @SerializedName("Beacons")
        private List<Beacon> beacons;

        /**
         * Never returns null: when the Beacons key was absent or null, a fresh empty list is
         * stored and returned, so later calls share it.
         */
        public List<Beacon> getBeacons() {
            if (beacons == null) {
                beacons = new ArrayList<>();
            }

            return beacons;
        }

    }

    public static class Beacon implements Serializable {

        @SerializedName("key")
        private String key;

        @SerializedName("major")
        private String major;

        @SerializedName("minor")
        private String minor;

        public String getKey() {
            return key;
        }

        public String getMajor() {
            return major;
        }

        public String getMinor() {
            return minor;
        }

    }

}
