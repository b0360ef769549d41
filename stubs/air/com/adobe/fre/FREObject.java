package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime's FREObject: one value passed between the app and a native
 * extension. A getter for another type than the value's throws ClassCastException.
 */
public class FREObject {
    private final Object value;

    /** The runtime (here the AIR host example) wraps a String, an Integer or a Double. */
    public FREObject(Object value) {
        this.value = value;
    }

    /**
     * AIR's own getters throw FRETypeMismatchException instead.
     */
    public String getAsString() {
        return (String) value;
    }

    public int getAsInt() {
        return ((Number) value).intValue();
    }

    public double getAsDouble() {
        return ((Number) value).doubleValue();
    }
}
