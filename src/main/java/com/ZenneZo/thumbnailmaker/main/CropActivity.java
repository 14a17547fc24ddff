/*
 * Lets the user frame an image by picking a pixel size, an aspect ratio or free cropping, then
 * crops it and hands the result on. The image arrives in, and leaves through, the static
 * currentBitmap. onCreate reads the intent extras, attaches a size-options fragment inside a
 * sliding container and restores any ratio it was given. The size callbacks lock the crop frame
 * and, for the "Color" and "Texture" profiles, replace the image with a generated bitmap of the
 * chosen shape. The done button stores the crop rectangle in static fields, swaps in the cropped
 * image, and then either opens PosterActivity (selectedBy "1") or returns RESULT_OK.
 */
package com.ZenneZo.thumbnailmaker.main;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.ZenneZo.thumbnailmaker.R;
import com.ZenneZo.thumbnailmaker.ThumbnailMakerApplication;
import com.ZenneZo.thumbnailmaker.crop.CropImageView;

import fonts.FontLoader;

import sizing.ImageSizeCalculator;

import styleables.ErrorReporter;

import thumbnail.size.SizeOptionsFragment;
import thumbnail.size.SizeSelectListener;

import ads.AdManager;

import utils.DeviceInfo;

/**
 * Implements SizeSelectListener so a size choice arrives through onSizeSelected or
 * onCustomSizeSelected and reshapes the crop frame.
 */
public class CropActivity extends AppCompatActivity implements SizeSelectListener {

    CropImageView cropImageView;
    RelativeLayout headerLayout, contentLayout, imageContainer;
    TextView headerText, sizeText;
    Typeface sizeTypeface, headerTypeface;
    /**
     * profile decides how the image is produced: "Color" and "Texture" get a generated bitmap, and
     * any other value crops the supplied image. ratio holds a "w:h" string, or "" for free style.
     * selectedBy "1" marks the first-crop flow, and any other value marks the re-crop flow.
     */
    String profile, hexColor, backgroundName, selectedBy, ratio = "", gradientType = "";
    /**
     * The gradient values and progressRadius are read from the intent only in the "1" flow when
     * value is "image", and are passed on unchanged to PosterActivity.
     */
    int[] gradientColors = null;
    Button otherSizeButton;
    GradientDrawable.Orientation gradientOrientation = null;
    /**
     * finalWidth and finalHeight hold the chosen pixel size; 0 in both means only a ratio or free
     * style was picked.
     */
    int progressRadius = 0, finalWidth = 0, finalHeight = 0;
    /**
     * The done handler writes these before currentBitmap is replaced: the crop rectangle and the
     * size of the image it came from. They are static, so they outlive this activity instance.
     */
    public static float cropWidth;
    public static float cropHeight;
    public static float cropX;
    public static float cropY;
    public static float originalWidth;
    public static float originalHeight;
    /**
     * Shared image: it must be set before this activity starts, is shown for cropping, and is
     * overwritten by the cropped result on done.
     */
    public static Bitmap currentBitmap;
    /**
     * Used only by the re-crop flow: a copy of ratio and the pixel size taken when done is
     * pressed.
     */
    public static String savedRatio = "";
    public static int savedWidth;
    public static int savedHeight;
    /**
     * Becomes true once any size, ratio or free style is in effect; onBackPressed uses it to
     * choose between collapsing the options and leaving the screen.
     */
    boolean sizeSelected = false;
    float screenWidth,availableHeight;
    private Animation slideInAnimation, slideOutAnimation;
    /**
     * Kept so onActivityResult can forward results to it; stays null if the fragment setup in
     * onCreate throws.
     */
    SizeOptionsFragment cropFragment = null;
    boolean isCropReady = false;
    private AdManager adController = null;
    private ThumbnailMakerApplication thumbnailApplication = null;

    /**
     * Takes a pixel size "W:H", reduces it to its smallest ratio for the crop frame and keeps the
     * full size for later. For 1280:720 the gcd is 80, so the frame locks to 16:9, ratio becomes
     * "16:9", and finalWidth and finalHeight stay 1280 and 720.
     */
    @Override
    public void onSizeSelected(String selectedSize) {
        // Input without a colon makes sar[1] throw, and non-numeric parts throw
        // NumberFormatException; neither is caught here.
        String[] sar = selectedSize.split(":");
        int tmpWidth = Integer.parseInt(sar[0]);
        int tmpHeight = Integer.parseInt(sar[1]);
        int gcd = gcd(tmpWidth, tmpHeight);
        // These locals shadow the fields of the same names. The fields receive the unreduced size
        // two lines below.
        int finalWidth = tmpWidth / gcd;
        int finalHeight = tmpHeight / gcd;
        this.ratio = finalWidth + ":" + finalHeight;
        this.finalWidth = tmpWidth;
        this.finalHeight = tmpHeight;
        sizeText.setText(getResources().getString(R.string.size) + " - " + tmpWidth + "*" + tmpHeight);
        sizeSelected = true;
        cropImageView.setFixedAspectRatio(true);
        cropImageView.setCropRatio(finalWidth, finalHeight);
        // The slide-out animation starts and the container is set GONE at once, so the options
        // vanish while the animation plays.
        imageContainer.startAnimation(slideOutAnimation);
        imageContainer.setVisibility(View.GONE);
        // Generated profiles drop the old image and make a new one with the chosen proportions,
        // fitted to the screen, so the locked frame can cover all of it.
        if (profile.equals("Color") || profile.equals("Texture")) {
            if (profile.equals("Color")) {
                int[] arr = ImageSizeCalculator.fitToScreen(tmpWidth, tmpHeight, screenWidth, availableHeight);
                Bitmap croppedBitmap = Bitmap.createBitmap(arr[0], arr[1], Bitmap.Config.ARGB_8888);
                // hexColor is stored without the "#", so it is added here; Color.parseColor throws
                // IllegalArgumentException for a malformed value.
                croppedBitmap.eraseColor(Color.parseColor("#" + hexColor));
                currentBitmap = croppedBitmap;
                cropImageView.setImageBitmap(currentBitmap);
            } else if (profile.equals("Texture")) {
                // The value passed to createTextureBitmap is half of 70% of the screen width,
                // truncated after each step: 1080 px gives 756, then 378.
                int blurIt = (int) (0.7 * screenWidth);
                blurIt = (int) (blurIt * 0.5);
                int[] arr = ImageSizeCalculator.fitToScreen(tmpWidth, tmpHeight, screenWidth, availableHeight);
                Bitmap croppedBitmap = Bitmap.createBitmap(arr[0], arr[1], Bitmap.Config.ARGB_8888);
                croppedBitmap = FontLoader.createTextureBitmap(CropActivity.this, backgroundName, croppedBitmap, blurIt);
                currentBitmap = croppedBitmap;
                cropImageView.setImageBitmap(currentBitmap);
            }
        }
    }

    /**
     * Handles a bare ratio such as "4:3", or "freeStyle". The pixel size is reset to 0, so
     * PosterActivity and the re-crop result see only a ratio. Unlike onSizeSelected, the ratio is
     * used as given, not reduced, and its raw numbers go to fitToScreen.
     */
    @Override
    public void onCustomSizeSelected(String selectedSize) {
        this.finalWidth = 0;
        this.finalHeight = 0;
        if (!selectedSize.equals("freeStyle")) {
            String[] sar = selectedSize.split(":");
            this.ratio = selectedSize;
            cropImageView.setFixedAspectRatio(true);
            cropImageView.setCropRatio(Integer.parseInt(sar[0]), Integer.parseInt(sar[1]));
            sizeText.setText(getResources().getString(R.string.ratio) + " - " + selectedSize);
            if (profile.equals("Color") || profile.equals("Texture")) {
                if (profile.equals("Color")) {
                    int[] arr = ImageSizeCalculator.fitToScreen(Integer.parseInt(sar[0]), Integer.parseInt(sar[1]), screenWidth, availableHeight);
                    Bitmap croppedBitmap = Bitmap.createBitmap(arr[0], arr[1], Bitmap.Config.ARGB_8888);
                    croppedBitmap.eraseColor(Color.parseColor("#" + hexColor));
                    currentBitmap = croppedBitmap;
                    cropImageView.setImageBitmap(currentBitmap);
                } else if (profile.equals("Texture")) {
                    int blurIt = (int) (0.7 * screenWidth);
                    blurIt = (int) (blurIt * 0.5);
                    int[] arr = ImageSizeCalculator.fitToScreen(Integer.parseInt(sar[0]), Integer.parseInt(sar[1]), screenWidth, availableHeight);
                    Bitmap croppedBitmap = Bitmap.createBitmap(arr[0], arr[1], Bitmap.Config.ARGB_8888);
                    croppedBitmap = FontLoader.createTextureBitmap(CropActivity.this, backgroundName, croppedBitmap, blurIt);
                    currentBitmap = croppedBitmap;
                    cropImageView.setImageBitmap(currentBitmap);
                }
            }
        } else {
            // Free style empties ratio and unlocks the frame; a generated profile keeps whatever
            // bitmap it already shows.
            this.ratio = "";
            cropImageView.setFixedAspectRatio(false);
            sizeText.setText(getResources().getString(R.string.freeStyle));
        }
        sizeSelected = true;
        imageContainer.startAnimation(slideOutAnimation);
        imageContainer.setVisibility(View.GONE);
    }

    /**
     * Forwards results to the size fragment. Any exception is reported instead of crashing,
     * including the one raised when the fragment is null because its setup failed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            cropFragment.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReporter().report(e, "Exception");
        }
    }

    /**
     * If the options are open and a choice already exists, back only collapses them. In every
     * other case the shared bitmap is recycled, the font cache is cleared and the normal back
     * action runs.
     */
    @Override
    public void onBackPressed() {
        // Check if image_container is visible first
        if (imageContainer.getVisibility() == View.VISIBLE) {
            // If a size is selected from fragment or custom size is selected
            if (sizeSelected) {
                // If a size is selected, collapse the container
                imageContainer.startAnimation(slideOutAnimation);
                imageContainer.setVisibility(View.GONE);
            } else {
                // No size selected, close activity with memory cleanup
                if (currentBitmap != null) {
                    // The static bitmap would otherwise outlive the activity, so it is recycled
                    // and dropped before leaving.
                    currentBitmap.recycle();
                    currentBitmap = null;
                }
                FontLoader.clearCache();
                super.onBackPressed();
            }
        } else {
            // image_container is not visible, close activity
            if (currentBitmap != null) {
                currentBitmap.recycle();
                currentBitmap = null;
            }
            FontLoader.clearCache();
            super.onBackPressed();
        }
    }

    /**
     * Reads the launch extras, wires views and buttons, attaches the size fragment, then restores
     * or asks for a size. The final steps depend on profile, ratio and the pixel size that were
     * set earlier in this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; requesting them after the
        // content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cropbg);

        // Initialize the AdManager
        if (getApplication() instanceof ThumbnailMakerApplication) {
            thumbnailApplication = (ThumbnailMakerApplication) getApplication();
        }
        if (thumbnailApplication != null) {
            adController = thumbnailApplication.purchaseManager.loadBannerAd(findViewById(R.id.ad_container));
        }

        headerLayout = findViewById(R.id.header);
        contentLayout = findViewById(R.id.rel);
        cropImageView = findViewById(R.id.cropimage);
        headerText = findViewById(R.id.headertext);
        sizeText = findViewById(R.id.txtSize);
        imageContainer = findViewById(R.id.image_container);
        otherSizeButton = findViewById(R.id.othersizebtn);
        slideInAnimation = FontLoader.loadSlideInAnimation(CropActivity.this);
        slideOutAnimation = FontLoader.loadSlideOutAnimation(CropActivity.this);

        // Set Typeface
        sizeTypeface = FontLoader.getBodyFont(this);
        headerTypeface = FontLoader.getHeaderFont(this);
        headerText.setTypeface(headerTypeface);
        sizeText.setTypeface(sizeTypeface);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int deviceHeight = displayMetrics.heightPixels;
        // Pixel sizes of the screen; they bound the bitmaps generated for Color and Texture, and
        // screenWidth is also handed to the fragment.
        screenWidth = displayMetrics.widthPixels;
        // Screen height minus 56dp
        availableHeight = deviceHeight - DeviceInfo.dpToPx(this, 56.0F);

        // selectedBy decides which extras are read. "1" reads the gradient data (only when value
        // is "image") plus background, profile and hex. Any other value also reads a ratio and
        // pixel size to restore.
        selectedBy = getIntent().getExtras().getString("selectedBy");

        if (selectedBy.equals("1")) {
            if (getIntent().getExtras().getString("value").equals("image")) {
                gradientColors = getIntent().getExtras().getIntArray("colorArr");
                gradientType = getIntent().getExtras().getString("typeGradient");
                gradientOrientation = (GradientDrawable.Orientation) getIntent().getExtras().get("orintation");
                progressRadius = getIntent().getExtras().getInt("prog_radious");
            }
            backgroundName = getIntent().getExtras().getString("backgroundName");
            profile = getIntent().getExtras().getString("profile");
            hexColor = getIntent().getExtras().getString("hex");
        } else {
            ratio = getIntent().getExtras().getString("ratio");
            finalWidth = getIntent().getExtras().getInt("reSizeFinalWidth");
            finalHeight = getIntent().getExtras().getInt("reSizeFinalHeight");
            backgroundName = getIntent().getExtras().getString("backgroundName");
            profile = getIntent().getExtras().getString("profile");
            hexColor = getIntent().getExtras().getString("hex");
        }

        // Without a shared bitmap an error is shown and the activity finishes. finish() only
        // schedules the close, so the rest of onCreate still runs.
        if (currentBitmap == null) {
            Toast.makeText(CropActivity.this, getResources().getString(R.string.error_pic), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            cropImageView.setImageBitmap(currentBitmap);
        }

        // The back arrow only finishes; it does not recycle the bitmap or clear the font cache the
        // way onBackPressed does.
        findViewById(R.id.btn_bck).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Records the crop rectangle and then replaces the shared bitmap with the cropped image.
        // The original size must be read before getCroppedImage overwrites currentBitmap, which is
        // why those reads come first.
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentBitmap != null) {
                    if (selectedBy.equals("1")) {
                        // Photo profiles take the rectangle from the frame the user placed.
                        // "Color" and "Texture" record the whole generated bitmap: origin 0,0 and
                        // its full width and height.
                        if (!profile.equals("Color") && !profile.equals("Texture")) {
                            cropWidth = cropImageView.getActualCropWidth();
                            cropHeight = cropImageView.getActualCropHeight();
                            cropX = cropImageView.getActualCropX();
                            cropY = cropImageView.getActualCropY();
                            originalWidth = currentBitmap.getWidth();
                            originalHeight = currentBitmap.getHeight();
                        } else {
                            // For "Color" OR "Texture" Profile
                            cropWidth = currentBitmap.getWidth();
                            cropHeight = currentBitmap.getHeight();
                            cropX = 0;
                            cropY = 0;
                            originalWidth = currentBitmap.getWidth();
                            originalHeight = currentBitmap.getHeight();
                        }
                        // Catching Error as well as Exception also covers an OutOfMemoryError
                        // while the cropped bitmap is built; the activity then closes without
                        // opening PosterActivity.
                        try {
                            // Get new current cropped bitmap and replace old current with it
                            currentBitmap = cropImageView.getCroppedImage();
                        } catch (Exception | Error e) {
                            e.printStackTrace();
                            new ErrorReporter().report(e, "Exception");
                            Toast.makeText(CropActivity.this, CropActivity.this.getResources().getString(R.string.picUpImg), Toast.LENGTH_SHORT).show();

                            // Error happen -> kill The Activity
                            finish();
                            return;
                        }
                        // Go to PosterActivity
                        Intent nxtAct = new Intent(CropActivity.this, PosterActivity.class);
                        // pass previous value again
                        nxtAct.putExtra("profile", profile);
                        // These extras are passed straight through, so PosterActivity gets the
                        // same profile, background and size choice. finalWidth and finalHeight are
                        // 0 when only a ratio was picked.
                        nxtAct.putExtra("backgroundName", backgroundName);
                        nxtAct.putExtra("ratio", ratio);
                        nxtAct.putExtra("reSizeFinalWidth", finalWidth);
                        nxtAct.putExtra("reSizeFinalHeight", finalHeight);

                        // Flag telling PosterActivity to load the user frame
                        nxtAct.putExtra("loadUserFrame", true);

                        nxtAct.putExtra("hex", hexColor);

                        // Gradient options
                        nxtAct.putExtra("typeGradient", gradientType);
                        // These keep their initial null, "" and 0 values unless onCreate read them
                        // in the "1" flow with value "image".
                        nxtAct.putExtra("colorArr", gradientColors);
                        nxtAct.putExtra("orintation", gradientOrientation);
                        nxtAct.putExtra("prog_radious", progressRadius);
                        CropActivity.this.startActivity(nxtAct);
                        CropActivity.this.finish();
                    } else {
                        // In the re-crop flow the choice is kept in static fields; the RESULT_OK
                        // sent below carries no intent data.
                        savedRatio = ratio;
                        savedWidth = finalWidth;
                        savedHeight = finalHeight;
                        if (!profile.equals("Color") && !profile.equals("Texture")) {
                            cropWidth = cropImageView.getActualCropWidth();
                            cropHeight = cropImageView.getActualCropHeight();
                            cropX = cropImageView.getActualCropX();
                            cropY = cropImageView.getActualCropY();
                            originalWidth = currentBitmap.getWidth();
                            originalHeight = currentBitmap.getHeight();
                        } else {
                            // For "Color" OR "Texture" Profile
                            cropWidth = currentBitmap.getWidth();
                            cropHeight = currentBitmap.getHeight();
                            cropX = 0;
                            cropY = 0;
                            originalWidth = currentBitmap.getWidth();
                            originalHeight = currentBitmap.getHeight();
                        }
                        // Only Exception is caught here, so an Error raised while cropping
                        // propagates.
                        try {
                            // Get new current cropped bitmap and replace old current with it
                            currentBitmap = cropImageView.getCroppedImage();
                            CropActivity.this.setResult(RESULT_OK);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            new ErrorReporter().report(e, "Exception");
                            Toast.makeText(CropActivity.this, CropActivity.this.getResources().getString(R.string.picUpImg), Toast.LENGTH_SHORT).show();

                            // Error happen -> kill The Activity
                            finish();
                            return;
                        }
                    }
                } else {
                    Toast.makeText(CropActivity.this, CropActivity.this.getResources().getString(R.string.error_pic), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });

        // Consume touches so they don't reach the views behind the container
        imageContainer.setOnTouchListener(new View.OnTouchListener() {
            // Returning true consumes every touch that lands on the container.
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                return true;
            }
        });

        // Setup Fragment Class
        try {
            // The fragment replaces any content of image_container under the tag "fragment". It
            // receives profile and screenWidth before it is attached.
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            cropFragment = new SizeOptionsFragment();
            Bundle data = new Bundle();
            data.putString("profile", profile);
            // Pass Data to Fragment
            cropFragment.setArguments(data);
            cropFragment.setScreenWidth(screenWidth);
            fragmentTransaction.replace(R.id.image_container, cropFragment, "fragment").commit();
        } catch (Exception e) {
            new ErrorReporter().report(e, "Exception");
        }

        // Show the size options
        if (selectedBy.equals("1")) {
            // Posting runs this after onCreate returns and the view is laid out. A default size
            // applied further down for generated profiles therefore does not leave the options
            // hidden.
            imageContainer.post(new Runnable() {
                @Override
                public void run() {
                    imageContainer.startAnimation(slideInAnimation);
                    imageContainer.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // The re-crop flow starts with a choice already in place. A stored ratio locks the
            // frame, and its label shows the pixel size when one was passed, otherwise the ratio.
            // For example, "16:9" with 1280 and 720 shows 1280*720 and locks 16:9.
            sizeSelected = true;
            if (!ratio.equals("")) {
                try {
                    String[] arr = ratio.split(":");
                    int ratioWidth = Integer.parseInt(arr[0]);
                    int ratioHeight = Integer.parseInt(arr[1]);
                    if (finalWidth != 0) {
                        sizeText.setText(getResources().getString(R.string.size) + " - " + finalWidth + "*" + finalHeight);
                    } else {
                        sizeText.setText(getResources().getString(R.string.ratio) + " - " + ratio);
                    }
                    cropImageView.setFixedAspectRatio(true);
                    cropImageView.setCropRatio(ratioWidth, ratioHeight);
                } catch (NumberFormatException | Resources.NotFoundException e) {
                    e.printStackTrace();
                    new ErrorReporter().report(e, "Exception");
                }
            } else {
                // With no stored ratio, the options are opened so the user can pick one.
                imageContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        imageContainer.startAnimation(slideInAnimation);
                        imageContainer.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
        otherSizeButton.setTypeface(sizeTypeface);
        // Reopens the size options, which can then be changed or collapsed again.
        otherSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageContainer.startAnimation(slideInAnimation);
                imageContainer.setVisibility(View.VISIBLE);
            }
        });

        // Generated profiles hide the guides and build their first bitmap: a ratio alone goes to
        // onCustomSizeSelected, a pixel size goes to onSizeSelected, and otherwise "1:1" is used.
        // In the "1" flow ratio starts as "", so split gives one element and a 1:1 bitmap is built
        // before the posted runnable opens the options.
        if (profile.equals("Color") || profile.equals("Texture")) {
            cropImageView.setGuidesVisible(false);
            String[] arr = ratio.split(":");
            if (!ratio.equals("") && this.finalWidth == 0 && this.finalHeight == 0) {
                onCustomSizeSelected(ratio);
            } else if (this.finalWidth != 0 && this.finalHeight != 0) {
                onSizeSelected(this.finalWidth + ":" + this.finalHeight);
            } else {
                if (arr.length == 1) {
                    ratio = "1:1";
                    onCustomSizeSelected(ratio);
                }
            }
        }
    }

    /**
     * Destroys the ad, detaches the image from the view and drops references. currentBitmap is not
     * recycled here, so a cropped result stored in it remains available after this activity
     * closes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Release ad resources
        if (adController != null) {
            adController.destroy();
        }
        
        // Clean up CropImageView and its bitmaps
        if (cropImageView != null) {
            cropImageView.setImageBitmap(null);
            cropImageView = null;
        }
        
        // Clean up other resources
        headerLayout = null;
        contentLayout = null;
        headerText = null;
        sizeTypeface = null;
        headerTypeface = null;
        slideInAnimation = null;
        slideOutAnimation = null;
        cropFragment = null;
        
        // Call FontLoader cleanup
        FontLoader.clearCache();
    }

    /**
     * The banner is paused while the screen is hidden; resuming it is handled in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        // Pause ad
        if (adController != null) {
            adController.pause();
        }
    }

    /**
     * Premium status is checked on every resume. Once the user is premium, the ad is disabled and
     * its reference dropped, so later pause, resume and destroy calls skip it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        // Check premium status
        if (thumbnailApplication != null && thumbnailApplication.isPremium()) {
            // Premium user, disable ad
            if (adController != null) {
                adController.disable();
                adController = null;
            }
        } else {
            // Resume ad if not premium
            if (adController != null) {
                adController.resume();
            }
        }
        
        // Make CropImageView fill its parent
        if (cropImageView != null) {
            // Each resume resets the crop view to fill its parent, replacing whatever layout
            // params it had.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            );
            cropImageView.setLayoutParams(params);
        }
    }

    /**
     * Euclid's algorithm by recursion: gcd(1280, 720) goes through (720, 560), (560, 160), (160,
     * 80) and (80, 0), giving 80. gcd(0, 0) returns 0, which makes the caller's division throw
     * ArithmeticException.
     */
    private int gcd(int a, int b) {
        if (b == 0)
            return a;
        return gcd(b, a % b);
    }
}
