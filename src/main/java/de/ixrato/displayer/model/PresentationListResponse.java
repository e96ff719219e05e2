/*
 * Gson wrapper whose "data" field holds the presentations of a list response.
 */
package de.ixrato.displayer.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;

public class PresentationListResponse {

    @SerializedName("data")
    private Collection<PresentationItem> data;

    public Collection<PresentationItem> getData() {
        return data;
    }
}
