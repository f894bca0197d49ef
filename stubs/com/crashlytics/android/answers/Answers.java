// Stand-in for Crashlytics Answers (com.crashlytics.android.answers.Answers): the Fabric kit that sends
// usage analytics to an outside service; here nothing is sent.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
