package gr.valmevex.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A promotion of the customer's inbox, as the list and the details screen show it.
 */
public class Promotion implements Serializable {

    private int id;

    private String title;

    private String subtitle;

    private String image;

    private String url;

    private Date createdAt;

    public Promotion(int id, String title, String subtitle, String image, String url, Date createdAt) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.image = image;
        this.url = url;
        this.createdAt = createdAt;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The subtitle, shown as the promotion's type.
     */
    public String getType() {
        return subtitle;
    }

    public String getUrl() {
        return url;
    }

    public Date getDate() {
        return createdAt;
    }
}
