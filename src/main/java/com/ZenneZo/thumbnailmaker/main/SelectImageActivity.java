/*
 * Lets the user pick a background for a new thumbnail: a gallery image, a color from a picker
 * dialog, or a page in a tabbed pager, and then opens CropActivity or PosterActivity. Gallery
 * images come back through onActivityResult and ImagePickerHelper into onBitmap, which passes the
 * bitmap straight to CropActivity. Color picks and choices reported through onBackgroundSelected
 * are stored in fields, and when a load is requested BackgroundLoadTask builds the bitmap off the
 * UI thread. That bitmap is published in the static sharedBitmap and CropActivity.currentBitmap
 * before CropActivity is started. onDestroy recycles and clears both static bitmaps, and
 * onResume/onPause/onDestroy drive the banner ad's lifecycle.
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.ZenneZo.thumbnailmaker.R;
import com.ZenneZo.thumbnailmaker.ThumbnailMakerApplication;

import adapter.ImagePagerAdapter;

import ads.AdManager;

import helpers.BackgroundSelectListener;
import fonts.FontLoader;

import images.ImageUtils;
import sizing.ImageSizeCalculator;

import graphics.bitmap.BitmapDefaults;
import graphics.bitmap.BitmapListener;

import it.neokree.materialtabs.MaterialTabHost;

import java.util.Map;

import styleables.ErrorReporter;

import tabs.TabItem;
import tabs.TabListener;

import utils.DeviceInfo;
import utils.ImagePickerHelper;
import utils.PermissionHelper;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Acts as its own tab listener, click listener for the size buttons, background-selection listener
 * and bitmap receiver for ImagePickerHelper, so all results come back into this class.
 */
public class SelectImageActivity extends AppCompatActivity implements TabListener, View.OnClickListener, BackgroundSelectListener, BitmapListener {

    MaterialTabHost tabHost;
    ViewPager viewPager;
    private Typeface regularTypeface, titleTypeface;
    ImagePagerAdapter pagerAdapter;
    /**
     * Set by BackgroundLoadTask and also assigned to CropActivity.currentBitmap, so both statics
     * refer to the same bitmap after a successful load.
     */
    public static Bitmap sharedBitmap = null;
    ProgressBar progressBar;
    /**
     * Pixel size of the default display, filled in onCreate; used to scale picked images and to
     * size color and gradient bitmaps.
     */
    float screenWidth, screenHeight;
    RelativeLayout coverSizeButton, otherSizeButton;
    /**
     * Filled by onBackgroundSelected; profile chooses the branch in doInBackground: "Color",
     * "Texture", "Gradient", or any other value for the resource decode.
     */
    String backgroundName, profile, hexValue;
    /**
     * Initial color of the picker dialog; onColorPicked overwrites it, so the dialog reopens on
     * the last chosen color.
     */
    private int selectedColor = Color.parseColor("#4149b6");
    /**
     * Integer.toHexString of selectedColor, so 0xFF102030 becomes "ff102030" and "#" + hexColor
     * parses back as an ARGB color.
     */
    String hexColor = "";
    int[] colorArray = null;
    private GradientDrawable.Orientation gradientOrientation = null;
    String gradientType = "";
    /**
     * Percentage of the bitmap's shorter side used as the radial gradient radius.
     */
    int gradientRadius = 0;
    private ThumbnailMakerApplication app = null;
    private AdManager adController = null;
    private ActivityResultLauncher permissionLauncher;
    /**
     * Stays false until the first denial handled in onPermissionsResult, then is passed as true to
     * later rationale requests.
     */
    private boolean permissionRequested;
    /**
     * Set true on every onCreate and cleared in onResume after one adapter refresh, which happens
     * only for premium users.
     */
    static boolean imagesNeedRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these two calls come first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_select_image);
        regularTypeface = FontLoader.getBodyFont(this);
        titleTypeface = FontLoader.getHeaderFont(this);

        // Without a ThumbnailMakerApplication, app stays null: no banner is loaded and the premium
        // checks in onResume are skipped.
        if (getApplication() instanceof ThumbnailMakerApplication) {
            this.app = (ThumbnailMakerApplication) this.getApplication();
        }

        if (app != null) {
            // adController may still be null here; every later use checks for that.
            this.adController = app.purchaseManager.loadBannerAd(findViewById(R.id.ad_container));
        }

        // Initialise PermissionLauncher
        this.permissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                grantResults -> onPermissionsResult(grantResults));

        // Must come after the typefaces are loaded, because tab titles are styled with
        // regularTypeface.
        setupTabs();

        imagesNeedRefresh = true;
        coverSizeButton = findViewById(R.id.btn_coverSize);
        otherSizeButton = findViewById(R.id.btn_otherSize);
        progressBar = findViewById(R.id.progress);
        coverSizeButton.setOnClickListener(this);
        otherSizeButton.setOnClickListener(this);
        // Get device screen dimension
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // Publishes the screen size through the shared BitmapDefaults array for other bitmap code.
        BitmapDefaults.screenSize[0] = screenWidth;
        BitmapDefaults.screenSize[1] = screenHeight;


        TextView appName = findViewById(R.id.txt_appname);
        appName.setTypeface(titleTypeface);

        ((TextView) findViewById(R.id.txt2)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.txt3)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.txt4)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.txt5)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.txt6)).setTypeface(regularTypeface);


        ImageButton galleryButton = findViewById(R.id.btn_gallery);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the image permission already held the picker opens at once; otherwise a
                // rationale or a direct request goes through permissionLauncher, whose result
                // lands in onPermissionsResult.
                if (PermissionHelper.hasPermission(SelectImageActivity.this, PermissionHelper.PermissionType.IMAGE)) {
                    openGallery();
                } else {
                    if (PermissionHelper.shouldShowRationale(SelectImageActivity.this, PermissionHelper.PermissionType.IMAGE)) {
                        PermissionHelper.showRationaleAndRequest(SelectImageActivity.this, getResources().getString(R.string.app_name), permissionRequested, PermissionHelper.PermissionType.IMAGE, permissionLauncher);
                    } else {
                        PermissionHelper.launchPermissionRequest(permissionLauncher, PermissionHelper.PermissionType.IMAGE);
                    }
                }
            }
        });

        ImageButton colorButton = findViewById(R.id.btn_color);
        // Each click builds a new dialog seeded with selectedColor; cancelling leaves all state
        // unchanged.
        colorButton.setOnClickListener(v -> {
            AmbilWarnaDialog ambilWarnaDialog = new AmbilWarnaDialog(SelectImageActivity.this, selectedColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onCancel(AmbilWarnaDialog dialog) {

                }

                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                    onColorPicked(color);
                }
            });
            ambilWarnaDialog.show();
        });

        ImageButton gradientButton = findViewById(R.id.btn_gradient);
        gradientButton.setOnClickListener(v -> {
            viewPager.setCurrentItem(10);
        });
    }

    /**
     * method to get the permissions result.
     */
    private void onPermissionsResult(Map grantResults) {
        // The grant map is ignored; the permission is checked again directly, so the gallery opens
        // only if it is actually held now.
        if (PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.IMAGE)) {
            openGallery();
        } else {
            PermissionHelper.showRationaleAndRequest(this, getResources().getString(R.string.app_name), permissionRequested, PermissionHelper.PermissionType.IMAGE, this.permissionLauncher);
            // Set after showing the rationale, so the next denial passes true to
            // showRationaleAndRequest.
            this.permissionRequested = true;
        }
    }

    private void openGallery() {

        // The picked image comes back through onActivityResult.
        ImagePickerHelper.openPicker(this, getResources().getString(R.string.select_picture), new ErrorReporter());
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

    }

    private void setupTabs() {
        tabHost = this.findViewById(R.id.tabHost);
        viewPager = this.findViewById(R.id.pager);
        // The adapter receives this activity plus empty selection arguments.
        pagerAdapter = new ImagePagerAdapter(this, getSupportFragmentManager(), "", null, null, 0);
        pagerAdapter.notifyDataSetChanged();

        viewPager.setAdapter(pagerAdapter);
        // Pager swipes move the tab highlight; onTabSelected does the reverse, keeping both views
        // on the same index.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                tabHost.setSelectedNavigationItem(position);
            }
        });


        // One tab per adapter page, in page order, so tab position equals page index.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            tabHost.addTab(tabHost.newTab().setText(DeviceInfo.getStyledText(this, regularTypeface, pagerAdapter.getPageTitle(i).toString())).setTabListener(this));
        }
    }


    @Override
    public void onTabSelected(TabItem tab) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabReselected(TabItem tab) {

    }

    @Override
    public void onTabUnselected(TabItem tab) {
    }

    @Override
    public void onAnimationStateChanged(boolean animationDisabled) {

    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This activity is passed as the BitmapListener, so a decoded picker image can arrive in
        // onBitmap.
        ImagePickerHelper.handleActivityResult(this, requestCode, resultCode, data, this, new ErrorReporter());

        // Results are also forwarded to the fragment on the current page, so fragments that start
        // their own requests receive their answers.
        if (viewPager.getChildCount() != 0) {
            if (pagerAdapter.getFragment(viewPager.getCurrentItem()) != null) {
                pagerAdapter.getFragment(viewPager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

        @Override
        public void onBitmap (Bitmap b) {
            if (b != null) {
                if (screenWidth > b.getWidth() && screenHeight > b.getHeight()) {
                    CropActivity.currentBitmap = ImagePickerHelper.scaleBitmap(b, (int) screenWidth, (int) screenHeight, new ErrorReporter());
                } else {
                    CropActivity.currentBitmap = b;
                }
                Intent editIntent = new Intent(this, CropActivity.class);
                editIntent.putExtra("value", "user_image");
                editIntent.putExtra("profile", "Temp_Path");
                editIntent.putExtra("selectedBy", "1");
                startActivity(editIntent);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            }
        }

        @Override
        public void onBackPressed () {
            super.onBackPressed();
            finish();
            // Uses the right-hand animations, the reverse of the left-hand ones used when moving
            // forward.
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }

        private void onColorPicked ( final int color){
            // The picked color is stored both as an int and as hex; the load task reads hexColor,
            // not the colorValue argument.
            selectedColor = color;
            hexColor = Integer.toHexString(selectedColor);
            // Reports a "Color" background with isimageload true so the bitmap is built at once,
            // and null/empty/zero gradient arguments overwrite any earlier gradient choice.
            onBackgroundSelected("", "Color", hexColor, true, null, null, "", 0);
        }

        @Override
        public void onClick (View v){
            switch (v.getId()) {

                case R.id.btn_bck:
                    onBackPressed();
                    break;

                case R.id.btn_coverSize:
                    // Highlights the pressed size button and clears the other; only the cover-size
                    // button goes on to open PosterActivity, with a 2:1 ratio.
                    coverSizeButton.setBackgroundResource(R.drawable.overlay);
                    otherSizeButton.setBackgroundResource(R.drawable.trans);
                    openPosterActivity("2:1");
                    break;

                case R.id.btn_otherSize:
                    coverSizeButton.setBackgroundResource(R.drawable.trans);
                    otherSizeButton.setBackgroundResource(R.drawable.overlay);
                    break;

                default:
                    break;

            }
        }

        /**
         * Forwards the last stored selection; extras keys, including their spellings, are the ones
         * the receiving activity reads.
         */
        private void openPosterActivity (String ratio){
            Intent intent = new Intent(SelectImageActivity.this, PosterActivity.class);
            intent.putExtra("ratio", ratio);
            intent.putExtra("backgroundName", backgroundName);
            intent.putExtra("profile", profile);
            intent.putExtra("hex", hexValue);
            intent.putExtra("loadUserFrame", true);
            intent.putExtra("typeGradient", gradientType);
            intent.putExtra("colorArr", colorArray);
            intent.putExtra("orintation", gradientOrientation);
            intent.putExtra("prog_radious", gradientRadius);
            startActivity(intent);
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        }

        @Override
        protected void onResume () {
            super.onResume();

            // Premium users get the banner disabled once, and the controller is nulled so the
            // pause and destroy calls skip it afterwards.
            if (app != null && app.isPremium()) {
                if (adController != null) {
                    adController.disable();
                    this.adController = null;
                }
            } else {
                if (adController != null) {
                    adController.resume();
                }
            }

            // Refreshes the pager once after creation for premium users, then clears the flag so
            // later resumes skip it.
            if (app != null && app.isPremium()) {
                if (imagesNeedRefresh) {
                    pagerAdapter.notifyDataSetChanged();
                    imagesNeedRefresh = false;
                }
            }
        }


        @Override
        protected void onPause () {
            super.onPause();
            if (adController != null) {
                adController.pause();
            }
        }

        @Override
        protected void onDestroy () {
            // Drops view and font references and recycles both static bitmaps, so the next session
            // starts without a stale background.
            super.onDestroy();
            if (adController != null) {
                adController.destroy();
            }
            this.tabHost = null;
            this.viewPager = null;
            this.regularTypeface = null;
            this.titleTypeface = null;
            this.pagerAdapter = null;
            if (sharedBitmap != null) {
                sharedBitmap.recycle();
                sharedBitmap = null;
            }
            if (CropActivity.currentBitmap != null) {
                CropActivity.currentBitmap.recycle();
                CropActivity.currentBitmap = null;
            }
            this.coverSizeButton = null;
            this.otherSizeButton = null;
            // Clears FontLoader's cached typefaces along with this activity's references.
            FontLoader.clearCache();
        }

        private void startImageLoad () {
            // A new task is needed for each load, because an AsyncTask instance can be executed
            // only once.
            new BackgroundLoadTask().execute();
        }

        @Override
        public void onBackgroundSelected (String pageName, String profileName, String colorValue,
        boolean isimageload, GradientDrawable.Orientation orintation, int[] colors,
        String grdType, int progressRadious){
            // Every field is overwritten, so values from an earlier choice never mix with the new
            // one.
            backgroundName = pageName;
            profile = profileName;
            hexValue = colorValue;
            colorArray = colors;
            gradientOrientation = orintation;
            gradientType = grdType;
            gradientRadius = progressRadious;

            // With isimageload false the choice is only stored, for later use by
            // openPosterActivity.
            if (isimageload) {
                startImageLoad();
            }
        }


        /**
         * Builds the selected background bitmap on a worker thread and opens CropActivity on the
         * UI thread when done.
         */
        public class BackgroundLoadTask extends AsyncTask<Void, Void, Boolean> {


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shown before work starts; openCropScreen hides it whether or not the load
                // succeeded.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Color: a 600x300 bitmap filled with the picked color, then scaled to the screen
                // size.
                if (profile.equals("Color")) {

                    int width = 600;
                    int height = 300;

                    Bitmap dstBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    dstBmp.eraseColor(Color.parseColor("#" + hexColor));

                    sharedBitmap = ImagePickerHelper.scaleBitmap(dstBmp, (int) screenWidth, (int) screenHeight, new ErrorReporter());

                    if (sharedBitmap != null) {
                        CropActivity.currentBitmap = sharedBitmap;
                        return true;
                    }
                } else if (profile.equals("Texture")) {
                    //Texture
                    sharedBitmap = ImageUtils.loadTexture(SelectImageActivity.this, backgroundName, (int) screenWidth, (int) screenHeight);

                    // Each successful branch stores the bitmap for CropActivity and returns true;
                    // a null result falls through to false.
                    if (sharedBitmap != null) {
                        CropActivity.currentBitmap = sharedBitmap;
                        return true;
                    }
                } else if (profile.equals("Gradient")) {
                    //Gradient
                    try {
                        // The gradient uses the stored orientation and colors. dstBmp only
                        // supplies the target size from fitToScreen with a 2:1 request, and is
                        // recycled afterwards.
                        GradientDrawable gradientDrawable = new GradientDrawable(gradientOrientation, colorArray);
                        // mutate gives this drawable its own state, so the later type and radius
                        // changes do not leak into other drawables sharing it.
                        gradientDrawable.mutate();
                        // Asks for the largest 2:1 size that fits the screen dimensions.
                        int[] mOptimumSize = ImageSizeCalculator.fitToScreen(2.0f, 1.0f, screenWidth, screenHeight);
                        Bitmap dstBmp = Bitmap.createBitmap(mOptimumSize[0], mOptimumSize[1], Bitmap.Config.ARGB_8888);
                        if (gradientType.equals("LINEAR")) {
                            gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                            sharedBitmap = FontLoader.drawableToBitmap(gradientDrawable, dstBmp.getWidth(), dstBmp.getHeight());
                        } else {
                            gradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);

                            // The radius is gradientRadius percent of the shorter side, in integer
                            // math: for 1080x540 and 50 it is 540 * 50 / 100 = 270.
                            if (dstBmp.getWidth() > dstBmp.getHeight()) {
                                gradientDrawable.setGradientRadius((dstBmp.getHeight() * gradientRadius) / 100);
                            } else {
                                gradientDrawable.setGradientRadius((dstBmp.getWidth() * gradientRadius) / 100);
                            }
                            sharedBitmap = FontLoader.drawableToBitmap(gradientDrawable, dstBmp.getWidth(), dstBmp.getHeight());
                        }
                        dstBmp.recycle();

                        if (sharedBitmap != null) {
                            CropActivity.currentBitmap = sharedBitmap;
                            return true;
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        // Exceptions and out-of-memory errors are reported, then execution falls
                        // through to return false.
                        e.printStackTrace();
                        new ErrorReporter().report(e, "Exception");
                    }

                } else {
                    // Any other profile is treated as a named resource: its bytes from JniUtils
                    // are decoded with BitmapFactory.
                    byte[] imgByte = JniUtils.decryptResourceJni(SelectImageActivity.this, backgroundName);
                    sharedBitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
                    if (sharedBitmap != null) {
                        CropActivity.currentBitmap = sharedBitmap;
                        return true;
                    }
                }
                // Reached whenever no bitmap was produced; the crop screen is then not opened.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                // Runs on the UI thread, so views can be touched and activities started here.
                openCropScreen(isSuccess);
            }

            protected void openCropScreen(Boolean isSuccess) {
                progressBar.setVisibility(View.GONE);
                if (isSuccess) {
                    Intent intent = new Intent(SelectImageActivity.this, CropActivity.class);
                    intent.putExtra("value", "image");
                    intent.putExtra("backgroundName", backgroundName);
                    intent.putExtra("profile", profile);
                    // Sends hexColor, the value from the color picker, under the same "hex" key
                    // that openPosterActivity fills from hexValue.
                    intent.putExtra("hex", hexColor);
                    intent.putExtra("typeGradient", gradientType);
                    intent.putExtra("colorArr", colorArray);
                    intent.putExtra("orintation", gradientOrientation);
                    intent.putExtra("prog_radious", gradientRadius);
                    intent.putExtra("selectedBy", "1");
                    startActivity(intent);
                }
            }
        }

    }
