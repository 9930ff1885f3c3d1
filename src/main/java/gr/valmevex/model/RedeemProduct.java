package gr.valmevex.model;

import java.io.Serializable;

/**
 * A product of a store that the customer can redeem for points.
 */
public class RedeemProduct implements Serializable {

    private int id;

    private String name;

    private String description;

    private String image;

    private Integer points;

    public RedeemProduct(int id, String name, String description, String image, Integer points) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.image = image;
        this.points = points;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The points that redeeming the product costs.
     */
    public Integer getPoints() {
        return points;
    }
}
