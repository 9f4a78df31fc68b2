package com.dalnebex.androidtv.apimodel;

/**
 * The access token the back end gives a registered device.
 */
public class Token {
    private String access_token;

    public String getTokenString() {
        return access_token;
    }
}
