/*
 * Gson-mapped pair of a presentation id and a device token.
 */
package de.ixrato.displayer.model;

import com.google.gson.annotations.SerializedName;

public class DeviceRegistration {
    @SerializedName("presentationId") public int presentationId;
    @SerializedName("deviceToken") public String deviceToken;
}
