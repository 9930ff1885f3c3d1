/*
 * Serializable record of a place. The id is fixed at construction. Of the other fields, only total
 * can change after construction, through setTotal or addTotal. The boxed numeric fields use null
 * to mean unknown.
 */
package gr.valmevex.model;

import java.io.Serializable;

public class PlaceRecord implements Serializable {

    private int id;

    private String code;

    private String name;

    private String type;

    private String location;

    private String address;

    private String phone;

    private String logoUrl;

    private Float distance;

    private Double latitude;

    private Double longitude;

    private Integer total;

    /**
     * Leaves every field except the id null, so all nullable getters return null and
     * hasCoordinates() is false.
     */
    public PlaceRecord(int id) {
        this.id = id;
    }

    public PlaceRecord(
            int id,
            String code,
            String name,
            String type,
            String location,
            String address,
            String phone,
            String logoUrl,
            Float distance,
            Double latitude,
            Double longitude,
            Integer total
    ) {
        this(id);
        this.code = code;
        this.name = name;
        this.type = type;
        this.location = location;
        this.address = address;
        this.phone = phone;
        this.logoUrl = logoUrl;
        this.distance = distance;
        this.latitude = latitude;
        this.longitude = longitude;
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
     * Accumulates into total, treating a null running total as empty. For example, null + 2 gives
     * 2, and 3 + 2 gives 5. Passing null works only while total is still null; otherwise unboxing
     * throws NullPointerException. The sum overflows silently past Integer.MAX_VALUE.
     */
    public void addTotal(Integer total) {
        if (this.total == null) {
            this.total = total;
        } else {
            this.total = this.total + total;
        }
    }

    public String getType() {
        return type;
    }

    public String getPhone() {
        return phone;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public Float getDistance() {
        return distance;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * Requires both coordinates; a place with only one of them counts as having none.
     */
    public boolean hasCoordinates() {
        return getLatitude() != null && getLongitude() != null;
    }

    public Integer getTotal() {
        return total;
    }
}
