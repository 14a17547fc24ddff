package com.ZenneZo.thumbnailmaker.crop;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The crop view of the crop screen: the Edmodo cropper with the ratio, guide and crop rectangle
 * calls that CropActivity uses. Crop values are in bitmap pixels.
 */
public class CropImageView extends com.edmodo.cropper.CropImageView {

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCropRatio(int ratioWidth, int ratioHeight) {
        setAspectRatio(ratioWidth, ratioHeight);
    }

    /**
     * The cropper's guideline modes are 0 (off), 1 (while touching) and 2 (always).
     */
    public void setGuidesVisible(boolean visible) {
        setGuidelines(visible ? 1 : 0);
    }

    public float getActualCropX() {
        return getActualCropRect().left;
    }

    public float getActualCropY() {
        return getActualCropRect().top;
    }

    public float getActualCropWidth() {
        return getActualCropRect().width();
    }

    public float getActualCropHeight() {
        return getActualCropRect().height();
    }
}
