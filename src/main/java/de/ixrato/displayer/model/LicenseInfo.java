/*
 * Gson-mapped license status with helpers that turn the raw fields into checks and display text:
 * licenseActive must equal 1 to count as active, the runtime date is compared with the current
 * time, and the device count is compared against the limit.
 */
package de.ixrato.displayer.model;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LicenseInfo {
    @SerializedName("license_active") public int licenseActive;
    @SerializedName("license_runtime") public Date licenseRuntime;
    @SerializedName("device_limit") public int deviceLimit;
    @SerializedName("num_devices") public int numDevices;

    public String getLicenseRuntimeText(){
        // Weekday and month names come out in German because of Locale.GERMANY.
        return  new SimpleDateFormat("EEEE, d. MMM yyyy", Locale.GERMANY)
                .format(licenseRuntime);
    }

    public boolean isOverDeviceLimit(){
        // A limit of 0 counts as unlimited, so for example 50 devices with limit 0 are never over.
        if (deviceLimit == 0) return false;
        return numDevices > deviceLimit;
    }

    public boolean isLicenseActive() {
        return licenseActive == 1;
    }

    public boolean isLicenseExpired(){
        // Expired only once now is strictly later than the runtime; a null runtime throws
        // NullPointerException here.
        return new Date().getTime() > licenseRuntime.getTime();
    }
}
