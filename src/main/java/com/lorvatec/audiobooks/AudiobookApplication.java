package com.lorvatec.audiobooks;

import com.github.droidfu.DroidFuApplication;

/**
 * Main Application instance.
 * Gives access to DroidFu.
 */
public class AudiobookApplication extends DroidFuApplication {
}
