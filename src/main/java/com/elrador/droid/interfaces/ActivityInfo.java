package com.elrador.droid.interfaces;

import com.elrador.droid.activities.ZumoTabActivity;

/**
 * Tells which tab a screen belongs to, so that Home returns to the root of that tab.
 */
public interface ActivityInfo {
    public ZumoTabActivity.ActivityType getActivityType();
}
