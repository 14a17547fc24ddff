package utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ZenneZo.thumbnailmaker.R;

import java.util.ArrayList;
import java.util.List;

import styleables.ErrorReporter;

/**
 * Runtime permissions for reading pictures. IMAGE reads images (READ_MEDIA_IMAGES from API 33,
 * READ_EXTERNAL_STORAGE before); MEDIA also writes them where the platform still has
 * WRITE_EXTERNAL_STORAGE (API 28 and lower).
 */
public final class PermissionHelper {

    public enum PermissionType { IMAGE, MEDIA }

    private PermissionHelper() {
    }

    static String[] permissionsFor(PermissionType type) {
        List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (type == PermissionType.MEDIA && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return permissions.toArray(new String[0]);
    }

    /** True when every permission of the type is granted. */
    public static boolean hasPermission(Context context, PermissionType type) {
        for (String permission : permissionsFor(type)) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** True when the platform wants a rationale for any permission of the type. */
    public static boolean shouldShowRationale(Activity activity, PermissionType type) {
        for (String permission : permissionsFor(type)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Explains why the pictures permission is needed. The first time (permissionRequested
     * false) its positive button asks again through the launcher; later, when the system may no
     * longer show its own dialog, the positive button opens the app's settings page instead.
     */
    public static void showRationaleAndRequest(final Activity activity, String title, boolean permissionRequested,
                                               final PermissionType type, final ActivityResultLauncher<String[]> launcher) {
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setCancelable(true)
                .setNegativeButton(R.string.permission_cancel, (dialog, which) -> dialog.dismiss());
        if (!permissionRequested) {
            builder.setMessage(R.string.permission_rationale_message)
                    .setPositiveButton(R.string.permission_allow, (dialog, which) -> {
                        dialog.dismiss();
                        launchPermissionRequest(launcher, type);
                    });
        } else {
            builder.setMessage(R.string.permission_settings_message)
                    .setPositiveButton(R.string.permission_open_settings, (dialog, which) -> {
                        dialog.dismiss();
                        openAppSettings(activity);
                    });
        }
        builder.show();
    }

    public static void launchPermissionRequest(ActivityResultLauncher<String[]> launcher, PermissionType type) {
        launcher.launch(permissionsFor(type));
    }

    private static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            new ErrorReporter().report(e, "Permission");
        }
    }
}
