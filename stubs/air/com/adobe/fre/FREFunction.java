package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime's FREFunction: a function of a native extension, called by
 * name with the app's arguments.
 */
public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
