/*
 * Gson wrapper pairing a "success" flag with one presentation under "data"; getData returns null
 * when "data" is absent.
 */
package de.ixrato.displayer.model;

import com.google.gson.annotations.SerializedName;

public class PresentationResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("data")
    private PresentationItem data;

    public PresentationItem getData() {
        return this.data;
    }

    public boolean isSuccess() {
        return success;
    }
}
