/*
 * Activity that adds nothing to LoginRequireActivity and inherits all of its behaviour.
 */
package com.elvotix.free;

import android.annotation.SuppressLint;

@SuppressLint("Registered")
public class FlurryActivity extends LoginRequireActivity {
}
