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
     * One beacon id per profile, in list order. Label goes to uuid, detail to major and note to
     * minor. A null list throws.
     */
    public QrCodeRequest(String qrCode, List<ProfileData> profiles) {
        this.qrCode = qrCode;
        this.beaconIds = new ArrayList<>();

        for (ProfileData profileData : profiles) {
            beaconIds.add(new BeaconId(
                    profileData.getLabel(),
                    profileData.getDetail(),
                    profileData.getNote()
            ));
        }
    }

    @Override
    public String toString() {
        String output = "";
        output += "qrcode=" + qrCode;
        // Beacon ids have no toString, so this prints object identities rather than their values.
        output += ",beaconids=" + beaconIds;
        return output;
    }

    /**
     * Keys are uuid, major and minor; their order here must stay matched to the constructor.
     */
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
