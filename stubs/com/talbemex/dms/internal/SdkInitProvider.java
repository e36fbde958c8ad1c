/*
 * Stand-in for the vendor reader SDK (com.talbemex.dms), written for this project from the
 * calls the app makes. It is not the vendor's code.
 */
package com.talbemex.dms.internal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Content provider declared in the manifest only so that it is created at application start,
 * before any activity; it keeps the application context for the SDK and the camera code. It
 * serves no data.
 */
public class SdkInitProvider extends ContentProvider {

    private static volatile Context sAppContext;

    /** The application context; set when the provider is created at application start. */
    public static Context getAppContext() {
        Context context = sAppContext;
        if (context == null) {
            context = currentApplication();
            if (context != null) {
                sAppContext = context;
            }
        }
        return context;
    }

    /** Fallback for processes where the provider did not run (e.g. some test set-ups). */
    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return (app instanceof Context) ? (Context) app : null;
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context != null) {
            Context app = context.getApplicationContext();
            sAppContext = (app != null) ? app : context;
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
