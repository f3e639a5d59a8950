/*
 * Declares an activity with no behaviour beyond what Activity provides.
 */
package com.valvalio.nemoplayer;

import android.app.Activity;

public class SetupWizard extends Activity {
}
