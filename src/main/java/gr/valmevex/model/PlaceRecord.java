package gr.valmevex.model;

import java.io.Serializable;

/**
 * Place with optional fields. Only the id is required, and coordinates and total may be null.
 */
public class PlaceRecord implements Serializable {

    private int id;

    private String code;

    private String name;

    private String address;

    private String phone;

    private String email;

    private String description;

    private String url;

    /**
     * Latitude is a Float while the other coordinates are Doubles, so it carries less precision.
     */
    private Float latitude;

    private Double longitude;

    private Double altitude;

    private Integer total;

    public PlaceRecord(int id) {
        this.id = id;
    }

    public PlaceRecord(
            int id,
            String code,
            String name,
            String address,
            String phone,
            String email,
            String description,
            String url,
            Float latitude,
            Double longitude,
            Double altitude,
            Integer total
    ) {
        this(id);
        this.code = code;
        this.name = name;
        this.address = address;
        this.phone = phone;
        this.email = email;
        this.description = description;
        this.url = url;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.total = total;
    }

    public int getId() {
        return id;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public String getName() {
        return name;
    }

    /**
     * Treats a null current total as 0, so 5 then 3 gives 8. A null argument unboxes and throws if
     * a total already exists.
     */
    public void addTotal(Integer total) {
        if (this.total == null) {
            this.total = total;
        } else {
            this.total = this.total + total;
        }
    }

    public String getAddress() {
        return address;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public Float getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getAltitude() {
        return altitude;
    }

    /**
     * Checks longitude and altitude, not latitude, so true does not guarantee getLatitude is
     * non-null.
     */
    public boolean hasCoordinates() {
        return getLongitude() != null && getAltitude() != null;
    }

    public Integer getTotal() {
        return total;
    }
}
