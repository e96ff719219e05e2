/*
 * Success flag with an optional message, both set only through the constructors; the one-argument
 * constructor leaves the message null.
 */
package de.ixrato.displayer.model;

public class OperationResult {
    private String message;
    private boolean success;
    
    public OperationResult(boolean success) {
        this.success = success;
    }

    public OperationResult(boolean success, String message){
        this.success = success;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }
}
