/*
 * Builds a request from a QR code string and a list of ProfileData entries, copying each entry's
 * uuid, major and minor into a private BeaconId sent under the beaconids key.
 */
package gr.valmevex.api;

import com.google.gson.annotations.SerializedName;
import gr.valmevex.model.ProfileData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Object holding the qrcode and the beacon ids
 */
public class QrCodeRequest implements Serializable {

    @SerializedName("qrcode")
    private String qrCode;

    @SerializedName("beaconids")
    private List<BeaconId> beaconIds;

    /**
     * One beacon id per beacon, in list order. A null list throws.
     */
    public QrCodeRequest(String qrCode, List<ProfileData> beacons) {
        this.qrCode = qrCode;
        // The list is built fresh here, so later changes to the caller's list do not reach the
        // request.
        this.beaconIds = new ArrayList<>();

        for (ProfileData beacon : beacons) {
            beaconIds.add(new BeaconId(
                    beacon.getUuid(),
                    beacon.getMajor(),
                    beacon.getMinor()
            ));
        }
    }

    @Override
    public String toString() {
        String output = "";
        output += "qrcode=" + qrCode;
        // BeaconId does not override toString, so each entry prints in the default
        // class-name-and-hash form rather than showing its values.
        output += ",beaconids=" + beaconIds;
        return output;
    }

    private static class BeaconId implements Serializable {

        @SerializedName("uuid")
        private String uuid;

        @SerializedName("major")
        private String major;

        @SerializedName("minor")
        private String minor;

        public BeaconId(String uuid, String major, String minor) {
            this.uuid = uuid;
            this.major = major;
            this.minor = minor;
        }
    }
}
