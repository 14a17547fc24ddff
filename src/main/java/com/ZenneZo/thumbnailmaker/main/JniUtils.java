package com.ZenneZo.thumbnailmaker.main;

import android.content.Context;

/**
 * Bridge to the native library that decrypts the app's packaged, hidden backgrounds. That library
 * is not part of these sources, so no background page offers those backgrounds.
 */
public class JniUtils {

    public static native byte[] decryptResourceJni(Context context, String name);
}
