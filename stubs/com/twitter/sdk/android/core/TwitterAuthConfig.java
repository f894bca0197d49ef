// Stand-in for Twitter core (com.twitter.sdk.android.core.TwitterAuthConfig): the app's key and secret
// for the Twitter sign-in service.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    private final String consumerKey;
    private final String consumerSecret;

    /**
     * No null check here; the real constructor throws IllegalArgumentException on a null key or
     * secret.
     */
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
