/*
 * Stand-in for the support library's android.support.v7.app.ActionBarActivity (appcompat-v7),
 * which is served only from Google's Maven repository and cannot be had here. A plain Activity:
 * the platform's own action bar takes its place.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Has no getSupportActionBar, which appcompat's ActionBarActivity offers.
 */
public class ActionBarActivity extends Activity {
}
