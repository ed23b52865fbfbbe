/*
 * Defines the "url" extra that NewHomeActivity reads, and builds intents that carry it.
 */
package com.selmedor.danawahybride.util;

import android.content.Context;
import android.content.Intent;

public class IntentHelper {

    /**
     * Both the builder and NewHomeActivity use this key; changing it changes what both write and
     * read.
     */
    public static final String EXTRA_URL = "url";

    /**
     * Builds an Intent for an activity that opens the URL it carries.
     */
    public static class UrlIntentBuilder {
        private final Intent intent;

        public UrlIntentBuilder(Context context, Class<?> activityClass) {
            intent = new Intent(context, activityClass);
        }

        public UrlIntentBuilder addExtraUrl(String url) {
            intent.putExtra(EXTRA_URL, url);
            return this;
        }

        public UrlIntentBuilder addFlags(int flags) {
            intent.addFlags(flags);
            return this;
        }

        public Intent create() {
            // The same Intent is returned on every call, so later builder calls also change
            // intents already handed out.
            return intent;
        }
    }
}
