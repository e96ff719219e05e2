package de.ixrato.displayer.model;

public class StubModel {
    public int getValue(){
        // Always throws a NullPointerException; never returns.
        throw null;
    } 
}
