/*
 * Lets the user pick a background from pager pages that report back through onBackgroundSelected,
 * from a colour dialog, or from the gallery, and passes the picked bitmap on to CropActivity. Each
 * pick is stored in the activity's fields. When a new bitmap is needed, ImageLoadTask builds it
 * off the UI thread according to profile, stores it in sharedBitmap and
 * CropActivity.currentBitmap, and starts CropActivity with request code 4. Gallery images take the
 * same route through ImagePickerHelper and onBitmap. When CropActivity returns RESULT_OK for code
 * 4, the current selection is packed into a result Intent and this activity finishes.
 */
package com.ZenneZo.thumbnailmaker.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.ZenneZo.thumbnailmaker.R;
import com.ZenneZo.thumbnailmaker.ThumbnailMakerApplication;

import adapter.ImagePagerAdapter;

import helpers.BackgroundSelectListener;
import fonts.FontLoader;

import graphics.bitmap.BitmapDefaults;
import graphics.bitmap.BitmapListener;

import images.ImageUtils;
import sizing.ImageSizeCalculator;

import it.neokree.materialtabs.MaterialTabHost;

import java.util.Map;

import tabs.TabItem;
import tabs.TabListener;

import styleables.ErrorReporter;

import ads.AdManager;

import utils.DeviceInfo;
import utils.ImagePickerHelper;
import utils.PermissionHelper;

import yuku.ambilwarna.AmbilWarnaDialog;

import static utils.PermissionHelper.PermissionType.IMAGE;

/**
 * Acts as its own tab listener, click listener for the two size layouts, receiver of background
 * picks from the pager pages and receiver of bitmaps from the gallery helper.
 */
public class SelectImageTwoActivity extends AppCompatActivity implements TabListener, View.OnClickListener,
        BackgroundSelectListener, BitmapListener {
    /**
     * Static, so the last built background is kept at class level; ImageLoadTask writes it and
     * also copies it into CropActivity.currentBitmap.
     */
    public static Bitmap sharedBitmap;
    private Typeface typeface;
    private Typeface titleTypeface;
    /**
     * False until the first denial handled in onPermissionsResult; it is passed to
     * showRationaleAndRequest, which thus sees whether a request was already refused once.
     */
    private boolean permissionRequested;
    private ActivityResultLauncher permissionLauncher;

    /**
     * Read from the launching Intent and forwarded unchanged to CropActivity on both the
     * background and the gallery route.
     */
    String ratio;
    /**
     * profile picks the branch in loadImage (Color, Texture, Gradient, or anything else for a
     * named resource); backgroundName names the texture or resource; colorHex holds hex digits
     * without the leading hash.
     */
    String backgroundName = "0", profile = "", pathValue = "", colorHex = "";
    /**
     * Starting colour of the colour dialog; replaced by the colorsetpicker extra when that is
     * non-empty, and by each colour confirmed in the dialog.
     */
    private int pickedColor = Color.parseColor("#4149b6");
    /**
     * Target size read from the extras and passed on to CropActivity; getInt gives zero when the
     * extras lack a value.
     */
    int finalWidth = 0, finalHeight = 0;

    /**
     * Gradient settings, first read from the extras and then overwritten by every
     * onBackgroundSelected call; they also go back to the caller in the result bundle.
     */
    int[] gradientColors = null;
    GradientDrawable.Orientation gradientOrientation = null;
    String gradientType = "";
    int progressRadius = 0;

    /**
     * Display size in pixels, measured in onCreate; loadImage uses it as the target size for
     * colour, texture and gradient backgrounds.
     */
    float screenWidth;
    float screenHeight;

    MaterialTabHost tabHost;

    ViewPager pager;
    ImagePagerAdapter pagerAdapter;
    RelativeLayout coverSizeLayout, otherSizeLayout;
    ProgressBar progressBar;
    private ThumbnailMakerApplication app = null;
    private AdManager adController = null;

    private void setupTabs() {
        tabHost = findViewById(R.id.tabHost);
        pager = findViewById(R.id.pager);

        // The adapter receives the gradient settings as they stand now, so onCreate must have read
        // them from the extras before calling setupTabs.
        pagerAdapter = new ImagePagerAdapter(this, getSupportFragmentManager(), gradientType, gradientColors,
                gradientOrientation, progressRadius);
        pagerAdapter.notifyDataSetChanged();
        pager.setAdapter(pagerAdapter);
        // Keeps the tab strip in step when the user swipes between pages.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabHost.setSelectedNavigationItem(position);
            }
        });
        // One tab is added per adapter page, titled from getPageTitle. The page listener above and
        // onTabSelected keep the tab and the pager on the same index.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            tabHost.addTab(tabHost.newTab().setText(DeviceInfo.getStyledText(this, typeface,
                    pagerAdapter.getPageTitle(i).toString())).setTabListener(this));
        }
    }

    @Override
    public void onAnimationStateChanged(boolean swiping) {

    }

    @Override
    public void onTabSelected(TabItem tab) {
        // The pager is null after onDestroy, so a late tab callback does nothing.
        if (pager != null) pager.setCurrentItem(tab.getPosition(), true);
    }

    @Override
    public void onTabReselected(TabItem tab) {

    }

    @Override
    public void onTabUnselected(TabItem tab) {

    }

    /**
     * The map from the launcher is not read; the permission state is queried again instead. On a
     * refusal the rationale is shown and permissionRequested becomes true, so the next refusal
     * passes true.
     */
    private void onPermissionsResult(Map<String, Boolean> isGranted) {
        if (PermissionHelper.hasPermission(this, IMAGE)) {
            openGallery();
        } else {
            PermissionHelper.showRationaleAndRequest(
                    this, getResources().getString(R.string.app_name), permissionRequested, IMAGE, permissionLauncher);
            permissionRequested = true;
        }
    }


    /**
     * Called by the pager pages with the chosen background. Every field is replaced even when no
     * bitmap is needed, so a later result bundle reflects the latest pick. With needNewBitmap
     * true, the bitmap is built in the background and CropActivity follows.
     */
    @Override
    public void onBackgroundSelected(String pageName, String profileName, String value,
                                boolean needNewBitmap, GradientDrawable.Orientation orientation, int[] color,
                                String type, int progress_radious) {
        backgroundName = pageName;
        this.profile = profileName;
        this.pathValue = value;
        this.gradientColors = color;
        this.gradientOrientation = orientation;
        this.gradientType = type;
        this.progressRadius = progress_radious;
        if (needNewBitmap) {
            loadSelectedImage();
        }
    }

    /**
     * Receives the gallery image through ImagePickerHelper.handleActivityResult. The bitmap is
     * handed over in the static CropActivity.currentBitmap, not in the Intent. profile is set to
     * Temp_Path, so the bundle sent back after cropping names that profile. A null bitmap starts
     * nothing.
     */
    @Override
    public void onBitmap(Bitmap bitmap) {
        if(bitmap != null) {
            CropActivity.currentBitmap = bitmap;
            Intent i = new Intent(SelectImageTwoActivity.this, CropActivity.class);
            profile = "Temp_Path";
            i.putExtra("value", "user_image");
            i.putExtra("profile", "Temp_Path");
            i.putExtra("selectedBy", "2");
            i.putExtra("ratio", ratio);
            i.putExtra("reSizeFinalWidth", this.finalWidth);
            i.putExtra("reSizeFinalHeight", this.finalHeight);
            startActivityForResult(i, 4);
        }
    }

    /**
     * Routes a dialog colour through onBackgroundSelected with profile Color and needNewBitmap
     * true, so ImageLoadTask fills and scales a plain bitmap of that colour.
     */
    private void setPickedColor(int pickedColor) {
        this.pickedColor = pickedColor;
        // colorHex is assigned before onBackgroundSelected runs because loadImage reads it. An opaque
        // colour gives eight digits, e.g. 0xFF4149B6 becomes "ff4149b6", which parses back as
        // #AARRGGBB.
        onBackgroundSelected("", "Color", colorHex = Integer.toHexString(pickedColor),
                true, null, null, "", 0);
    }

    /**
     * Runs for both gallery and CropActivity returns. The gallery helper sees the result first,
     * then it is forwarded to the visible page's fragment, and only code 4 with RESULT_OK ends
     * this activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ImagePickerHelper.handleActivityResult(this, requestCode, resultCode, data, this, new ErrorReporter());
        // With no child views the pager has built no page yet, so there is no fragment to forward
        // to.
        if (pager.getChildCount() != 0) {
            if (pagerAdapter.getFragment(pager.getCurrentItem()) != null)
                pagerAdapter.getFragment(pager.getCurrentItem()).onActivityResult(requestCode,
                        resultCode, data);
        }
        // Request code 4 is the one used for every CropActivity launch in this class.
        if (resultCode == RESULT_OK && requestCode == 4) {
            Bundle bundle = new Bundle();
            // The keys orintation and prog_radious are spelled as in the launch extras read in
            // onCreate.
            bundle.putString("profile", this.profile);
            bundle.putString("backgroundName", backgroundName);
            bundle.putString("color", this.colorHex);
            bundle.putString("typeGradient", gradientType);
            bundle.putIntArray("colorArr", gradientColors);
            bundle.putSerializable("orintation", gradientOrientation);
            bundle.putInt("prog_radious", progressRadius);
            Intent result = new Intent();
            result.putExtras(bundle);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Sets the slide animation used when leaving this screen.
        overridePendingTransition(R.anim.trans_right_in,
                R.anim.trans_right_out);
    }

    @Override
    public void onClick(View v) {
        // Only moves the overlay drawable to the tapped size layout and clears the other one; no
        // size value changes here.
        int id = v.getId();
        if (id == R.id.btn_coverSize)
        {
            coverSizeLayout.setBackgroundResource(R.drawable.overlay);
            otherSizeLayout.setBackgroundResource(R.drawable.trans);
        }
        else if (id == R.id.btn_otherSize)
        {
            coverSizeLayout.setBackgroundResource(R.drawable.trans);
            otherSizeLayout.setBackgroundResource(R.drawable.overlay);
        }
        else if (id == R.id.btn_bck)
            onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_select_image);

        typeface = FontLoader.getBodyFont(this);
        titleTypeface = FontLoader.getHeaderFont(this);

        Bundle extras = getIntent().getExtras();
        // The caller must supply colorsetpicker. An empty string keeps the default colour;
        // otherwise, for example, ff0000 is parsed as #ff0000.
        String s=extras.getString("colorsetpicker");
    if(!s.equals(""))
        pickedColor= Color.parseColor("#"+s);
    gradientColors = extras.getIntArray("colorArr");
    gradientType = extras.getString("typeGradient");
        ratio = extras.getString("ratio");
    // Read with get and cast, because the enum orientation travels as a Serializable extra.
    gradientOrientation = (GradientDrawable.Orientation) extras
            .get("orintation");
    progressRadius = extras.getInt("prog_radious");
    finalWidth = extras.getInt("reSizeFinalWidth");
    finalHeight = extras.getInt("reSizeFinalHeight");
        // app stays null under any other Application class; then no banner is loaded and onResume
        // skips the premium check.
        if (getApplication() instanceof ThumbnailMakerApplication) {
            app = (ThumbnailMakerApplication) getApplication();
        }
        if (app != null) {
            adController = app.purchaseManager.loadBannerAd(findViewById(R.id.ad_container));
        }

    // Registered during onCreate, since an activity result launcher has to be registered before
    // the activity is started.
    permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            this::onPermissionsResult);
    setupTabs();

    coverSizeLayout = findViewById(R.id.btn_coverSize);
    otherSizeLayout = findViewById(R.id.btn_otherSize);
    progressBar = findViewById(R.id.progress);
    coverSizeLayout.setOnClickListener(this);
    otherSizeLayout.setOnClickListener(this);

    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    // share the screen size with the bitmap helpers
    BitmapDefaults.screenSize[0]=screenWidth;
    BitmapDefaults.screenSize[1]=screenHeight;

    TextView tv = findViewById(R.id.txt_appname);
    tv.setTypeface(titleTypeface);

    ImageButton gallery = findViewById(R.id.btn_gallery);
    gallery.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // With permission granted the gallery opens at once. Otherwise the rationale is shown
            // only when the system says it should be, and else the request is launched directly;
            // the answer arrives in onPermissionsResult.
            if (PermissionHelper.hasPermission(SelectImageTwoActivity.this, IMAGE)) {
                openGallery();
            } else {
                if (PermissionHelper.shouldShowRationale(SelectImageTwoActivity.this, IMAGE)) {
                    PermissionHelper.showRationaleAndRequest(SelectImageTwoActivity.this,
                            getResources().getString(R.string.app_name),
                            permissionRequested,
                            IMAGE,
                            permissionLauncher);
                } else {
                    PermissionHelper.launchPermissionRequest(permissionLauncher, IMAGE);
                }
            }
        }
    });

    ImageButton colorSelect = findViewById(R.id.btn_color);
    colorSelect.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens with the current pickedColor; onOk routes the choice through setPickedColor,
            // and cancel leaves everything as it was.
            new AmbilWarnaDialog(SelectImageTwoActivity.this, pickedColor,
                    new AmbilWarnaDialog.OnAmbilWarnaListener() {
                        @Override
                        public void onOk(AmbilWarnaDialog dialog,
                                               int color) {
                            setPickedColor(color);
                        }

                        @Override
                        public void onCancel(AmbilWarnaDialog dialog) {

                        }
                    }).show();
        }
    });

    TextView tv2 = findViewById(R.id.txt2);
    tv2.setTypeface(typeface);
    TextView tv3 = findViewById(R.id.txt3);
    tv3.setTypeface(typeface);
    TextView tv4 = findViewById(R.id.txt4);
    tv4.setTypeface(typeface);
    TextView tv5 = findViewById(R.id.txt5);
    tv5.setTypeface(typeface);
    TextView tv6 = findViewById(R.id.txt6);
    tv6.setTypeface(typeface);
        ImageButton gradientButton = findViewById(R.id.btn_gradient);
        gradientButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Jumps to pager index 10, and the page listener then selects the matching tab;
                // ViewPager clamps the index to its last page.
                pager.setCurrentItem(10);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the banner, drops view and font references and empties the shared font cache;
        // after this pager is null, which onTabSelected checks.
        super.onDestroy();
        if (adController != null) {
            adController.destroy();
        }
        tabHost = null;
        pager = null;
        typeface = null;
        titleTypeface = null;
        pagerAdapter = null;
        coverSizeLayout = null;
        otherSizeLayout = null;
        FontLoader.clearCache();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adController != null) {
            adController.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once the user is premium the banner is disabled and dropped, so later pause, resume and
        // destroy calls skip it.
        if (app != null && app.isPremium()) {
            if (adController != null) {
                adController.disable();
                adController = null;
            }
        } else {
            if (adController != null) {
                adController.resume();
            }
        }
    }

    private void loadSelectedImage() {
        new ImageLoadTask().execute();
    }

    /**
     * Shows the progress bar on the UI thread, builds the bitmap on a worker thread, then hides
     * the bar and opens CropActivity on the UI thread if a bitmap was made.
     */
    public class ImageLoadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return loadImage(voids);
        }

        /**
         * Each branch sets bResult to false before checking its bitmap, so a null bitmap reports
         * failure. On success the bitmap is also placed in CropActivity.currentBitmap, the same
         * hand-over that onBitmap uses.
         */
        protected Boolean loadImage(Void... voids) {
            boolean bResult = true;
            if (profile.equals("Color")) {
                    // Colour backgrounds start from a 600 by 300 bitmap filled with #colorHex,
                    // e.g. #ff4149b6, which ImagePickerHelper.scaleBitmap then scales.
                    Bitmap bitmap = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.parseColor("#" + colorHex));

                    /**
                     * screenWidth & screenHeight are used for full screen size
                     */
                    sharedBitmap = ImagePickerHelper.scaleBitmap(bitmap, (int) screenWidth, (int) screenHeight, new ErrorReporter());
                    bResult = false;
                    if(sharedBitmap!=null){
                        bResult = true;
                        CropActivity.currentBitmap=sharedBitmap;
                    }
            } else if (profile.equals("Texture")) {
                // The texture named by backgroundName is loaded at the screen's pixel size.
                Bitmap bitmap = ImageUtils.loadTexture(SelectImageTwoActivity.this, backgroundName,
                        (int) screenWidth, (int) screenHeight);
                bResult = false;
                sharedBitmap = bitmap;
                if (sharedBitmap != null) {
                    bResult = true;
                    CropActivity.currentBitmap = sharedBitmap;
                }
            } else if (profile.equals("Gradient")) {
                try {
                    bResult = false;
                    GradientDrawable gd = new GradientDrawable(gradientOrientation, gradientColors);
                    gd.mutate();
                    // A 2 by 1 aspect fitted to the screen gives the gradient size; the temporary
                    // bitmap supplies only these dimensions and is recycled once the drawable is
                    // rendered.
                    int[] texSizeArr = ImageSizeCalculator.fitToScreen(
                            2, 1, screenWidth,
                            screenHeight);
                    Bitmap bitmap = Bitmap.createBitmap(texSizeArr[0], texSizeArr[1],
                            Bitmap.Config.ARGB_8888);
                    // Any type other than LINEAR, including an empty string, is drawn as a radial
                    // gradient.
                    if (gradientType.equals("LINEAR")) {
                        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                        sharedBitmap = FontLoader.drawableToBitmap(gd, bitmap.getWidth(), bitmap.getHeight());
                    } else {
                        gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
                        // The radius is progressRadius percent of the shorter side, with integer
                        // division: a 540 by 270 bitmap and progressRadius 50 give 270 * 50 / 100
                        // = 135.
                        if (bitmap.getWidth() > bitmap.getHeight()) {
                            gd.setGradientRadius((bitmap.getHeight() * progressRadius) / 100);
                        } else {
                            gd.setGradientRadius((bitmap.getWidth() * progressRadius) / 100);
                        }
                        sharedBitmap = FontLoader.drawableToBitmap(gd, bitmap.getWidth(), bitmap.getHeight());
                    }

                    bitmap.recycle();

                    if (sharedBitmap != null) {
                        bResult = true;
                        CropActivity.currentBitmap = sharedBitmap;
                    }
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                    new ErrorReporter().report(e, "Exception");
                    bResult = false;
                }
            } else {
                try {
                    // For any other profile, backgroundName names a resource whose bytes come from
                    // JniUtils.decryptResourceJni and are decoded with BitmapFactory; a null
                    // decode gives false.
                    byte[] bitmapData = JniUtils.decryptResourceJni(SelectImageTwoActivity.this, backgroundName);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
                    bResult = false;
                    sharedBitmap = bitmap;
                    if (sharedBitmap != null) {
                        bResult = true;
                        CropActivity.currentBitmap = sharedBitmap;
                    }
                } catch (OutOfMemoryError | Exception e) {
                    // toasts have to be shown from the UI thread
                    runOnUiThread(() -> Toast.makeText(SelectImageTwoActivity.this,
                            getResources().getString(R.string.error_pic),
                            Toast.LENGTH_SHORT).show());
                    new ErrorReporter().report(e, "Exception");
                    bResult = false;
                }
            }
            return bResult;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            onLoadFinished(success);
        }

        /**
         * Runs on the UI thread with the task result. On failure only the progress bar is hidden.
         * On success CropActivity opens with every setting, and its RESULT_OK comes back through
         * onActivityResult as request 4.
         */
        protected void onLoadFinished(final Boolean success) {
            progressBar.setVisibility(View.GONE);
            if (success) {
                Intent i = new Intent(SelectImageTwoActivity.this, CropActivity.class);
                // value image marks a background built here, unlike user_image, which onBitmap
                // sends for gallery picks.
                i.putExtra("value", "image");
                i.putExtra("backgroundName", backgroundName);
                i.putExtra("profile", profile);
                i.putExtra("hex", colorHex);
                i.putExtra("typeGradient", gradientType);
                i.putExtra("colorArr", gradientColors);
                i.putExtra("orintation", gradientOrientation);
                i.putExtra("prog_radious", progressRadius);
                i.putExtra("selectedBy", "2");
                i.putExtra("ratio", ratio);
                i.putExtra("reSizeFinalWidth", finalWidth);
                i.putExtra("reSizeFinalHeight", finalHeight);
                startActivityForResult(i, 4);
            }
        }
    }
    /**
     * Starts the picker through ImagePickerHelper; its result returns to onActivityResult and from
     * there to onBitmap.
     */
    private void openGallery() {
        ImagePickerHelper.openPicker(this,
                getResources().getString(R.string.select_picture), new ErrorReporter());
    }

}
