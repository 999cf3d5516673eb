/*
 * Empty Activity subclass that adds nothing beyond android.app.Activity.
 */
package com.belmenix.cmg.analytics;

import android.app.Activity;

public class ActivityFetch extends Activity {
}
