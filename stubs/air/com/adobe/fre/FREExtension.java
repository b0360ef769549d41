package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime's FREExtension: the class of a native extension that the
 * runtime instantiates; it initializes it, has it create contexts, and disposes it.
 */
public interface FREExtension {
    void initialize();

    FREContext createContext(String type);

    void dispose();
}
