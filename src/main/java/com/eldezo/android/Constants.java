package com.eldezo.android;

import android.os.Environment;

public class Constants {
    private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EldeZo";
    // Avatar cache, one file per jid ('/' written as '%'); callers add the "/".
    public static final String PATH = ROOT + "/Avatars";
    // Downloaded chat images; callers append the file name directly.
    public static final String Imager = ROOT + "/Images/";
    // Smiley packs, one folder per pack.
    public static final String PATH_SMILES = ROOT + "/Smiles";
}
