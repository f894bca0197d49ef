// Stand-in for Twitter core (com.twitter.sdk.android.core.TwitterCore): the Fabric kit for the Twitter
// sign-in service, which the app starts but never signs in with.
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {

    private final TwitterAuthConfig authConfig;

    public TwitterCore(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }
}
