package com;

import android.os.Environment;

public final class BuildConfig {
    private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EldeZo";
    // Exported chat histories: HISTORY_PATSH + "dd_MM/" + name + ".txt".
    public static final String HISTORY_PATSH = ROOT + "/History/";
    // Received voice notes; callers append the file name directly.
    public static final String AUDIO_FILE_DWONLOAD = ROOT + "/Audio/Received/";
}
