// Stand-in for com.crashlytics.android.answers.Answers (Fabric): logs to android.util.Log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() { return INSTANCE; }
    /**
     * Only logs locally; no event is sent.
     */
    public void logCustom(CustomEvent event) { Log.i("Answers", event.toString()); }
    public void logPurchase(PurchaseEvent event) { Log.i("Answers", event.toString()); }
}
