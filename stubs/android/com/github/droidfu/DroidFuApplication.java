/*
 * Stand-in for the droid-fu library's application class (com.github.droidfu.DroidFuApplication),
 * which no registry here serves. A plain android.app.Application.
 */
package com.github.droidfu;

import android.app.Application;

public class DroidFuApplication extends Application {
}
