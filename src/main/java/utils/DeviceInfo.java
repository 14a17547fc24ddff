package utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Device facts for feedback mails, typeface-styled text and dp conversion.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /**
     * One line each: manufacturer, model, Android version and SDK level, the app's version name
     * and code, and the screen size in pixels.
     */
    public static String getDeviceDetails(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("Manufacturer: ").append(Build.MANUFACTURER).append('\n');
        sb.append("Model: ").append(Build.MODEL).append('\n');
        sb.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("App version: ").append(getAppVersion(context)).append('\n');
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        sb.append("Screen: ").append(metrics.widthPixels).append('x').append(metrics.heightPixels)
                .append(" px (density ").append(metrics.density).append(')');
        return sb.toString();
    }

    @SuppressWarnings("deprecation")
    private static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            return info.versionName + " (" + code + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }

    /**
     * The text with one span over all of it that draws and measures it in the given typeface
     * (a null typeface leaves the text's own).
     */
    public static CharSequence getStyledText(Context context, Typeface typeface, String text) {
        SpannableString styled = new SpannableString(text);
        styled.setSpan(new TypefaceSpanCompat(typeface), 0, styled.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** TypefaceSpan(Typeface) only exists from API 28; this does the same on every level. */
    private static final class TypefaceSpanCompat extends MetricAffectingSpan {
        private final Typeface typeface;

        TypefaceSpanCompat(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            apply(paint);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            apply(paint);
        }

        private void apply(Paint paint) {
            if (typeface != null) {
                paint.setTypeface(typeface);
            }
        }
    }
}
