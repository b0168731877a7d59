package com.fenrebex.app;

/**
 * Build-time config for the native Google Sign-In flow.
 */
public class GConfig {

    // Web-client OAuth id from the Google console.
    public static final String GOOGLE_WEB_CLIENT_ID =
        "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
}
