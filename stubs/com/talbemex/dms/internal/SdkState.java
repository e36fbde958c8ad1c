/*
 * Stand-in for the vendor reader SDK (com.talbemex.dms), written for this project from the
 * calls the app makes. It is not the vendor's code.
 */
package com.talbemex.dms.internal;

/**
 * State of the SDK. The stand-in has no licence or key check, so the SDK is always enabled.
 */
public final class SdkState {

    private SdkState() {
    }

    public static final class Manager {

        private static final Manager INSTANCE = new Manager();

        private Manager() {
        }

        public static Manager getInstance() {
            return INSTANCE;
        }

        /** Always true: nothing in this stand-in disables the SDK. */
        public boolean isEnabled() {
            return true;
        }
    }
}
