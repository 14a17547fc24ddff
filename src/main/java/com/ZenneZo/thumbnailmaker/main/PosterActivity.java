/*
 * Shows one poster background and saves it. onCreate reads the background keys from the intent,
 * then either takes the bitmap that the crop screen left in CropActivity.currentBitmap or draws
 * one from the keys with buildBackground. The background button sends the same keys to
 * SelectImageTwoActivity, and onActivityResult takes the returned keys plus the ratio, size and
 * bitmap that CropActivity holds in static fields. Save scales the bitmap to the requested size
 * when one is set, writes a PNG and opens ShareImageActivity on a FileProvider Uri.
 */
package com.ZenneZo.thumbnailmaker.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.ZenneZo.thumbnailmaker.R;

import java.io.File;
import java.io.FileOutputStream;

import fonts.FontLoader;
import sizing.ImageSizeCalculator;
import styleables.ErrorReporter;

/**
 * Poster screen: shows the background it is handed, lets the user change it through
 * SelectImageTwoActivity and saves the thumbnail to Pictures/Thumbnail Maker.
 */
public class PosterActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code that onActivityResult checks before accepting a new background.
     */
    static final int REQUEST_BACKGROUND = 5;

    ImageView posterImage;
    Bitmap posterBitmap;
    /**
     * profile chooses which background fields buildBackground uses: Color, Texture or Gradient.
     * Temp_Path marks a picked picture handed over as a bitmap.
     */
    String profile, backgroundName, hexColor, ratio, gradientType;
    int[] gradientColors;
    GradientDrawable.Orientation gradientOrientation;
    /**
     * finalWidth and finalHeight are the save size; 0 in either one keeps the poster bitmap's own
     * size.
     */
    int progressRadius, finalWidth, finalHeight;

    /**
     * Folder of the saved thumbnails, shared through the FileProvider. It is built on the same root
     * as the provider's external-path (the external storage directory), so every saved file has a Uri.
     */
    public static File getSaveFolder() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/Thumbnail Maker");
    }

    public static Uri getShareUri(Context context, File file) {
        // The authority is the package name plus .fileprovider, which must match the provider the
        // app declares.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_poster);

        // An intent without extras is read as an empty bundle, so every key takes its default.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        readBackground(extras);
        ratio = extras.getString("ratio", "");
        // Absent size keys give 0, which saveThumbnail reads as no resize.
        finalWidth = extras.getInt("reSizeFinalWidth");
        finalHeight = extras.getInt("reSizeFinalHeight");

        posterImage = findViewById(R.id.poster_image);
        findViewById(R.id.btn_bck).setOnClickListener(this);
        findViewById(R.id.btn_background).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);

        // Crop's Done (which always sends the size) and a picked picture hand their bitmap; the
        // cover size sends only the background, so a bitmap left from the crop screen is not used.
        boolean handed = extras.containsKey("reSizeFinalWidth") || profile.equals("Temp_Path");
        // A missing or recycled shared bitmap falls back to drawing the background from the keys.
        if (handed && CropActivity.currentBitmap != null && !CropActivity.currentBitmap.isRecycled()) {
            posterBitmap = CropActivity.currentBitmap;
        } else {
            posterBitmap = buildBackground();
        }
        posterImage.setImageBitmap(posterBitmap);
    }

    /** The background keys that SelectImageActivity, CropActivity and SelectImageTwoActivity send. */
    private void readBackground(Bundle b) {
        profile = b.getString("profile", "");
        backgroundName = b.getString("backgroundName");
        // The color key takes priority; hex is read only when color is absent.
        hexColor = b.containsKey("color") ? b.getString("color") : b.getString("hex");
        gradientType = b.getString("typeGradient", "");
        gradientColors = b.getIntArray("colorArr");
        // These keys must match the senders' spellings exactly; otherwise the value silently comes
        // back as null or 0.
        gradientOrientation = (GradientDrawable.Orientation) b.getSerializable("orintation");
        progressRadius = b.getInt("prog_radious");
    }

    /**
     * Builds the handed background at the poster's ratio (1:1 when there is none): a colour, a
     * texture or a gradient, else a plain white canvas.
     */
    Bitmap buildBackground() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // A ratio such as 16:9 splits into two parts and is fitted to the screen. Anything else,
        // including the empty default, is fitted as 1:1, and parts that are not numbers make
        // parseInt throw.
        String[] parts = ratio.split(":");
        int[] size = parts.length == 2
                ? ImageSizeCalculator.fitToScreen(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), metrics.widthPixels, metrics.heightPixels)
                : ImageSizeCalculator.fitToScreen(1, 1, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        // White stays as the canvas when the profile matches none of the cases or its value is
        // missing.
        bitmap.eraseColor(Color.WHITE);
        if (profile.equals("Color") && hexColor != null) {
            // hexColor is expected without a leading #; parseColor throws on text it cannot read.
            bitmap.eraseColor(Color.parseColor("#" + hexColor));
        } else if (profile.equals("Texture") && backgroundName != null) {
            // A texture that cannot be read leaves the white canvas.
            Bitmap texture = FontLoader.createTextureBitmap(this, backgroundName, bitmap, (int) (metrics.widthPixels * 0.35));
            if (texture != null) {
                bitmap = texture;
            }
        } else if (profile.equals("Gradient") && gradientColors != null) {
            GradientDrawable gradient = new GradientDrawable(gradientOrientation, gradientColors);
            // Only the exact string LINEAR draws a linear gradient; any other type, including the
            // empty default, draws a radial one.
            if (gradientType.equals("LINEAR")) {
                gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            } else {
                gradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
                // Float percent of the shorter side: a 1080x608 canvas at 50 gives 608*50/100 =
                // 304 pixels.
                gradient.setGradientRadius(Math.min(size[0], size[1]) * progressRadius / 100f);
            }
            // The gradient is drawn into a new bitmap of the canvas size, which replaces the white
            // canvas.
            bitmap = FontLoader.drawableToBitmap(gradient, size[0], size[1]);
        }
        return bitmap;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_bck) {
            onBackPressed();
        } else if (id == R.id.btn_background) {
            Intent intent = new Intent(this, SelectImageTwoActivity.class);
            // A colour goes to the picker only for the Color profile; otherwise the picker gets an
            // empty string.
            intent.putExtra("colorsetpicker", profile.equals("Color") && hexColor != null ? hexColor : "");
            intent.putExtra("colorArr", gradientColors);
            intent.putExtra("typeGradient", gradientType);
            intent.putExtra("ratio", ratio);
            intent.putExtra("orintation", gradientOrientation);
            intent.putExtra("prog_radious", progressRadius);
            intent.putExtra("reSizeFinalWidth", finalWidth);
            intent.putExtra("reSizeFinalHeight", finalHeight);
            startActivityForResult(intent, REQUEST_BACKGROUND);
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        } else if (id == R.id.btn_save) {
            saveThumbnail();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result leaves the current poster unchanged.
        if (requestCode == REQUEST_BACKGROUND && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            readBackground(data.getExtras());
            // The ratio and size come from CropActivity's static fields, not from the result
            // intent.
            ratio = CropActivity.savedRatio;
            finalWidth = CropActivity.savedWidth;
            finalHeight = CropActivity.savedHeight;
            // Without a shared bitmap the keys are updated, but the poster on screen is not
            // redrawn.
            if (CropActivity.currentBitmap != null) {
                posterBitmap = CropActivity.currentBitmap;
                posterImage.setImageBitmap(posterBitmap);
            }
        }
    }

    /**
     * Writes the poster as a PNG, at reSizeFinalWidth x reSizeFinalHeight when both are set, and
     * opens the share screen on it.
     */
    void saveThumbnail() {
        Bitmap output = posterBitmap;
        if (finalWidth > 0 && finalHeight > 0) {
            // Only the output is a scaled copy; posterBitmap keeps its size for later saves.
            output = Bitmap.createScaledBitmap(posterBitmap, finalWidth, finalHeight, true);
        }
        File folder = getSaveFolder();
        // The millisecond timestamp gives each save a new file name.
        File file = new File(folder, "Thumbnail_" + System.currentTimeMillis() + ".png");
        try {
            // A folder that is missing and cannot be created ends the save through the catch
            // below.
            if (!folder.exists() && !folder.mkdirs()) {
                throw new RuntimeException(getString(R.string.create_dir_err));
            }
            try (FileOutputStream os = new FileOutputStream(file)) {
                output.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
        } catch (Exception e) {
            // Any failure, including the write itself, is reported and shown as a toast, and the
            // share screen does not open.
            new ErrorReporter().report(e, "Exception");
            Toast.makeText(this, getString(R.string.save_error), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, ShareImageActivity.class);
        intent.setData(getShareUri(this, file));
        intent.putExtra("from", "PosterActivity");
        // Lets the share screen read the file through the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the right-hand transition when leaving, the reverse of the left-hand transitions
        // used to open the other screens.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }
}
