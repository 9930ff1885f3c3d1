package gr.valmevex.model;

import java.io.Serializable;

/**
 * Display row with a label, detail and note; the getters never return null.
 */
public class ProfileData implements Serializable {

    private String label;

    private String detail;

    private String note;

    /**
     * Stored, but no getter exposes it.
     */
    private double value;

    public ProfileData(String label, String detail, String note, double value) {
        // Null strings are stored as empty ones
        if (label == null) {
            label = "";
        }

        if (detail == null) {
            detail = "";
        }

        if (note == null) {
            note = "";
        }

        this.label = label;
        this.detail = detail;
        this.note = note;
        this.value = value;
    }


    public String getLabel() {
        return label;
    }

    public String getDetail() {
        return detail;
    }

    public String getNote() {
        return note;
    }
}
