/*
 * The ListActivity form of TrackedActivity. It reports creation after super.onCreate and
 * destruction before super.onDestroy, and forwards trackEvent calls with a label and a value.
 */
package com.valvovio.droidguide.util;

import android.app.ListActivity;
import android.os.Bundle;

import com.valvovio.droidguide.world.Analytics;

public abstract class TrackedListActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.getInstance(this).onActivityCreate(this);
    }

    public void trackEvent(String category, String action, String label, int value) {
        Analytics.getInstance(this).trackEvent(category, action, label, value);
    }

    @Override
    protected void onDestroy() {
        Analytics.getInstance(this).onActivityDestroy();
        super.onDestroy();
    }
}
