package de.ixrato.displayer.model;

import b.b.a.x.c_2;

/**
 * Field names are the JSON keys as written, in camelCase.
 */
public class DeviceRegistration {
    @c_2("presentationId") public int presentationId;
    @c_2("deviceToken") public String deviceToken;
}
