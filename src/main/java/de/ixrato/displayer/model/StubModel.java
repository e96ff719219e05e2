/*
 * Gson-mapped holder for the string under the JSON key "operation".
 */
package de.ixrato.displayer.model;

import com.google.gson.annotations.SerializedName;

public class StubModel {
    @SerializedName("operation")
    private String operation;

    public int getValue(){
        throw null;
    } 

    public String getOperation() {
        return operation;
    }
}
