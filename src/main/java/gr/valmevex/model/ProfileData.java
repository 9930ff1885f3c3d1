package gr.valmevex.model;

import java.io.Serializable;

/**
 * Beacon with a UUID, major and minor; the getters never return null.
 */
public class ProfileData implements Serializable {

    private String uuid;

    private String major;

    private String minor;

    /**
     * Stored, but no getter exposes it.
     */
    private double distance;

    public ProfileData(String uuid, String major, String minor, double distance) {
        // Null strings are stored as empty ones
        if (uuid == null) {
            uuid = "";
        }

        if (major == null) {
            major = "";
        }

        if (minor == null) {
            minor = "";
        }

        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.distance = distance;
    }


    public String getUuid() {
        return uuid;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }
}
