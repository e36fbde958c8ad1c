/*
 * Stand-in for the vendor reader SDK (com.talbemex.dms), written for this project from the
 * calls the app makes. It is not the vendor's code.
 */
package com.talbemex.dms.readers;

import android.graphics.Point;

import com.talbemex.dms.resolver.Resolver;

/**
 * SDK-wide information: version, error texts and the camera recommendations. There is no
 * licence or key in this stand-in.
 */
public class Manager {

    private static final String SDK_VERSION = "standin-1.0";

    private static final Manager INSTANCE = new Manager();

    private Manager() {
    }

    public static Manager getInstance() {
        return INSTANCE;
    }

    /** Never null. */
    public String getSdkVersion() {
        return SDK_VERSION;
    }

    /** English text for a reader error; never null. */
    public static String getDescriptionForErrorCode(BaseReader.ReaderError error) {
        if (error == null) {
            return "Unknown error";
        }
        switch (error) {
            case ImageAllocFailed:
                return "Reader error: could not allocate memory for the image";
            case InvalidImage:
                return "Reader error: the image has no usable data, size or format";
            case Internal:
                return "Reader error: internal error while decoding";
            default:
                return "Reader error: " + error.name();
        }
    }

    /** English text for a resolver error; never null. */
    public static String getDescriptionForErrorCode(Resolver.ResolveError error) {
        if (error == null) {
            return "Unknown error";
        }
        switch (error) {
            case NotStarted:
                return "Resolver error: the resolver is not started";
            case UnsupportedSymbology:
                return "Resolver error: the payload cannot be resolved (no GTIN)";
            default:
                return "Resolver error: " + error.name();
        }
    }

    /**
     * Camera settings ("key=value;key=value") to use for the camera; null: no overrides.
     */
    public Object getRecommendedCameraParameters(int displayRotation, Object characteristics) {
        return null;
    }

    /** Preview resolution to ask the camera for: 1920 x 1080. Never null. */
    public Point getRecommendedResolution(int displayRotation) {
        return new Point(1920, 1080);
    }
}
