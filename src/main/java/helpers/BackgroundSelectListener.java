package helpers;

import android.graphics.drawable.GradientDrawable;

/**
 * Told when the user picks a background. profileName is "Texture" (pageName = the texture's file
 * name), "Gradient" (pageName "", grdType "LINEAR" or "RADIAL") or "Color" (colorValue = hex).
 * isimageload true asks the receiver to build the background bitmap now.
 */
public interface BackgroundSelectListener {
    void onBackgroundSelected(String pageName, String profileName, String colorValue,
                              boolean isimageload, GradientDrawable.Orientation orientation, int[] colors,
                              String grdType, int progressRadious);
}
