/*
 * Declares an activity with no behavior beyond what Activity itself provides.
 */
package com.telvevel.timephotovideo;

import android.app.Activity;

public class EmptyActivity extends Activity {
}
