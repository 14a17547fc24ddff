/*
 * Shows a preview of the image whose Uri arrives as the launching intent's data, with back, home,
 * share and more-apps buttons plus ads supplied through the application's purchaseManager. A
 * feedback panel is shown while the "feedBack" preference is false; otherwise the more-apps ad
 * area is shown in its place. Tapping a rating highlights that rating's icon and text and reveals
 * its matching panel. Tapping a rating tab stores the flag and opens either an email draft or the
 * store listing, with request code 2299. When that request returns, the feedback panel is swapped
 * for the ad area. The banner helper follows the activity lifecycle through onPause, onResume and
 * onDestroy.
 */
package com.ZenneZo.thumbnailmaker.main;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ZenneZo.thumbnailmaker.R;
import com.ZenneZo.thumbnailmaker.ThumbnailMakerApplication;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import fonts.FontLoader;

import callbacks.ShareCallback;

import styleables.ErrorReporter;

import ads.AdConfig;
import ads.AdManager;

import sharing.ShareData;
import sharing.ShareUtils;

/**
 * One onClick dispatcher serves every clickable view by switching on its id. ShareCallback lets
 * the interstitial flow hand control back to shareImage.
 */
public class ShareImageActivity extends AppCompatActivity implements OnClickListener, ShareCallback {

    Typeface typeface;
    /**
     * Read from the "from" extra. Only the value "PosterActivity", compared case-insensitively,
     * opens the save-success dialog.
     */
    private String fromSource;

    /**
     * Stays null when the activity is started without intent data, and shareImage passes it along
     * unchanged.
     */
    private Uri imageUri;
    private SubsamplingScaleImageView imageView;
    /**
     * Stays null unless the application object is a ThumbnailMakerApplication, so every ad and
     * premium path checks it first.
     */
    private ThumbnailMakerApplication app = null;

    /**
     * Set to null after a premium user's banner is disabled in onResume, so later pause, resume
     * and destroy calls skip it.
     */
    private AdManager adHelper = null;

    /**
     * All three arrays use slot 0 for bad, 1 for good and 2 for excellent, as filled in onCreate.
     * The helper methods match entries by view id, not by slot.
     */
    RelativeLayout[] useLayouts = new RelativeLayout[3];
    View[] feedbackIcons = new View[3];
    TextView[] feedbackTexts = new TextView[3];

    LinearLayout instructionsLayout, helpFeedbackLayout;

    /**
     * The "feedBack" key in this file becomes true once any rating tab is tapped, and it decides
     * which of the help panel and ad area appear.
     */
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window calls run before setContentView, because window features must be requested
        // before content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_share_image);

        prefs = getSharedPreferences("MY_PREFS_NAME", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        if (getApplication() instanceof ThumbnailMakerApplication) {
            app = (ThumbnailMakerApplication) getApplication();
        }

        if (app != null) {
            // The returned helper is kept so that the lifecycle callbacks can pause, resume,
            // disable or destroy the banner.
            adHelper = app.purchaseManager.loadBannerAd(findViewById(R.id.ad_container));
        }

        if (app != null) {
            // Sets the colours and fonts applied to the more-apps ad loaded into the moreAppAd_rel
            // container.
            AdConfig.Builder config = new AdConfig.Builder();
            config.themeColor = getResources().getColor(R.color.colorTheme);
            config.titleFont = "UBUNTU_M.ttf";
            config.backgroundColor = getResources().getColor(R.color.colorback);
            config.textFont = "UBUNTU_M.ttf";

            app.purchaseManager.loadMoreAppsAd(this, findViewById(R.id.moreAppAd_rel), config);
        }

        // This must run before initViews, because initViews may open the success dialog, and that
        // dialog applies this typeface.
        typeface =  FontLoader.getAppFont(this);
        ((TextView) findViewById(R.id.txt_toolbar)).setTypeface(typeface);

        initViews();

        // Feedback views
        RelativeLayout goodFeedback = findViewById(R.id.lay_good);
        goodFeedback.setOnClickListener(this);
        RelativeLayout badFeedback = findViewById(R.id.lay_bad);
        badFeedback.setOnClickListener(this);
        RelativeLayout excellentFeedback = findViewById(R.id.lay_excellent);
        excellentFeedback.setOnClickListener(this);

        // The array is local because these hidden-state views only need listeners, and onClick
        // routes each one to the same case as its visible twin.
        RelativeLayout[] feedbackTabsButton = new RelativeLayout[3];

        feedbackTabsButton[0] = findViewById(R.id.lay_good_Hide);
        feedbackTabsButton[0].setOnClickListener(this);

        feedbackTabsButton[1] = findViewById(R.id.lay_bad_Hide);
        feedbackTabsButton[1].setOnClickListener(this);

        feedbackTabsButton[2] = findViewById(R.id.lay_excellent_Hide);
        feedbackTabsButton[2].setOnClickListener(this);


        feedbackIcons[0] = findViewById(R.id.img_b); // Bad Icon
        feedbackIcons[1] = findViewById(R.id.img_g); // Good Icon
        feedbackIcons[2] = findViewById(R.id.img_e); // Excellent Icon

        feedbackTexts[0] = findViewById(R.id.txt_b); // Bad Text
        feedbackTexts[1] = findViewById(R.id.txt_g); // Good Text
        feedbackTexts[2] = findViewById(R.id.txt_e); // Excellent Text

        useLayouts[0] = findViewById(R.id.lay_UseBad); // Bad Layout
        useLayouts[1] = findViewById(R.id.lay_UseGood); // Good Layout
        useLayouts[2] = findViewById(R.id.lay_UseExcellent); // Excellent Layout


        RelativeLayout tabGood = findViewById(R.id.lay_TabGood);
        tabGood.setOnClickListener(this);
        RelativeLayout tabBad = findViewById(R.id.lay_TabBad);
        tabBad.setOnClickListener(this);
        RelativeLayout tabExcellent = findViewById(R.id.lay_TabExcelent);
        tabExcellent.setOnClickListener(this);


        helpFeedbackLayout = findViewById(R.id.lay_helpFeedback);
        instructionsLayout = findViewById(R.id.lay_instructions);

        // A missing key reads as false, so on first use the help panel shows and the ad area is
        // hidden. After feedback is given the two swap.
        if(!prefs.getBoolean("feedBack", false)){
            helpFeedbackLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.moreAppAd_rel).setVisibility(View.GONE);
        }
        else{
            helpFeedbackLayout.setVisibility(View.GONE);
            findViewById(R.id.moreAppAd_rel).setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(R.id.txt_helpTitle)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txt_g)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txt_b)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txt_e)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txt_g_h)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txt_b_h)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txt_e_h)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txt1)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txt2)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txt3)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txt4)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txt5)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txt6)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txt7)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txt8)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txt9)).setTypeface(typeface);

        ((TextView) findViewById(R.id.txt11)).setTypeface(typeface);


    }

    public void initViews() {
        imageView = findViewById(R.id.image);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_home).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_more).setOnClickListener(this);

        // fromSource and imageUri are assigned, and the preview loaded, only when the launching
        // intent carries a data Uri.
        if (getIntent() != null && getIntent().getData() != null) {
            fromSource = getIntent().getStringExtra("from");
            imageUri = getIntent().getData();
            imageView.setImage(ImageSource.uri(imageUri));
        }

        // Calling equalsIgnoreCase on the literal keeps a null fromSource from throwing; it simply
        // yields false.
        if ("PosterActivity".equalsIgnoreCase(fromSource)) {
            showSuccessDialog();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    private void showSuccessDialog() {
        // Builds a cancelable, untitled dialog that confirms the save. The OK button only
        // dismisses it.
        final Dialog dialog = new Dialog(ShareImageActivity.this, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.save_success_picture_dialog);
        dialog.setCancelable(true);

        TextView txtHeader = dialog.findViewById(R.id.heater);
        txtHeader.setTypeface(typeface);

        TextView txtBeforeText = dialog.findViewById(R.id.txt_free);
        txtBeforeText.setTypeface(typeface);

        TextView txtPath = dialog.findViewById(R.id.txt_path);
        txtPath.setTypeface(typeface);
        // The shown location is built from the standard Pictures directory name plus a fixed
        // folder label, not from imageUri.
        txtPath.setText(Environment.DIRECTORY_PICTURES + " :-> Thumbnail Maker");

        Button okButton = dialog.findViewById(R.id.btn_ok);
        okButton.setTypeface(typeface);

        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The animation style is set on the window attributes before show, so it applies to the
        // dialog's entrance.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
    }

    @Override
    public void shareImage() {
        // Joins three string resources, separated by single spaces, into the share message.
        String title = getResources().getString(R.string.sharetext) + " " + getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.sharetext1);
        // The premium flag passed on is false whenever app is null.
        ShareUtils.shareMedia(ShareImageActivity.this, imageUri, getResources().getString(R.string.app_name), title, (app != null && app.isPremium()), ShareData.MediaType.IMAGE, new ErrorReporter());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
        // Both the feedback email and the store listing use request code 2299. Any result for it,
        // including a cancel, hides the help panel and shows the ad area.
        if(requestCode == 2299){
            helpFeedbackLayout.setVisibility(View.GONE);
            findViewById(R.id.moreAppAd_rel).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;

            case R.id.btn_more:
                // Opens the developer's store page, built from the dev_name resource. Unlike the
                // email path, this launch is not wrapped in a catch.
                String appUrl = "https://play.google.com/store/apps/developer?id=" +getResources().getString(R.string.dev_name);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(appUrl));
                startActivity(intent);
                break;

            case R.id.btn_home:
                // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity and removes
                // the activities above it. Calling finish also closes this one.
                Intent homeIntent = new Intent(getApplicationContext(), MainActivity.class);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;

            case R.id.btn_share:
                // Passes this activity as the ShareCallback, so the share goes through shareImage.
                // Without an app object the share runs at once.
                if (app != null) {
                    app.purchaseManager.showInterstitial(this, this);
                } else {
                    shareImage();
                }

                break;

            //feedback case commands=====================================================================
            case R.id.lay_good:
            case R.id.lay_good_Hide:

                instructionsLayout.setVisibility(View.GONE);

                feedbackIcons[0].setBackgroundResource(R.drawable.bad);
                feedbackIcons[1].setBackgroundResource(R.drawable.good_2);
                feedbackIcons[2].setBackgroundResource(R.drawable.excellent);
                highlightFeedbackText(R.id.txt_g);
                showSelectedUseLayout(R.id.lay_UseGood);
                break;

            case R.id.lay_bad:
            case R.id.lay_bad_Hide:

                instructionsLayout.setVisibility(View.GONE);

                feedbackIcons[0].setBackgroundResource(R.drawable.bad_2);
                feedbackIcons[1].setBackgroundResource(R.drawable.good);
                feedbackIcons[2].setBackgroundResource(R.drawable.excellent);
                highlightFeedbackText(R.id.txt_b);
                showSelectedUseLayout(R.id.lay_UseBad);
                break;

            case R.id.lay_excellent:
            case R.id.lay_excellent_Hide:

                instructionsLayout.setVisibility(View.GONE);

                feedbackIcons[0].setBackgroundResource(R.drawable.bad);
                feedbackIcons[1].setBackgroundResource(R.drawable.good);
                feedbackIcons[2].setBackgroundResource(R.drawable.excellent_2);
                highlightFeedbackText(R.id.txt_e);
                showSelectedUseLayout(R.id.lay_UseExcellent);
                break;

            // The Good and Bad tabs act the same way: they persist the flag, then open the
            // feedback email.
            case R.id.lay_TabGood:
                prefsEditor.putBoolean("feedBack", true);
                // commit writes synchronously, so the flag is saved before another app comes to
                // the front.
                prefsEditor.commit();
                openFeedbackEmail();

                break;

            case R.id.lay_TabBad:
                prefsEditor.putBoolean("feedBack", true);
                prefsEditor.commit();
                openFeedbackEmail();
                break;

            case R.id.lay_TabExcelent:
                prefsEditor.putBoolean("feedBack", true);
                prefsEditor.commit();
                // The listing is built from this app's own package name and opened for result, so
                // returning from it also hides the help panel.
                String rateUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                rateIntent.setData(Uri.parse(rateUrl));
                startActivityForResult(rateIntent, 2299);
                break;
            //feedback case commands=====================================================================

        }
    }

    /**
     * Shows the layout whose id matches and hides the other two. An id matching none hides all
     * three.
     */
    public void showSelectedUseLayout(int layoutID) {
        for (int i = 0; i < useLayouts.length; i++) {
            if (useLayouts[i].getId() == layoutID) {
                useLayouts[i].setVisibility(View.VISIBLE);
            } else {
                useLayouts[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Colours the matching text green1 and the rest black1, following the same id-matching pattern
     * as showSelectedUseLayout.
     */
    public void highlightFeedbackText(int textID) {
        for (int i = 0; i < feedbackTexts.length; i++) {

            if (feedbackTexts[i].getId() == textID) {
                feedbackTexts[i].setTextColor(ContextCompat.getColor(this, R.color.green1));
            } else {
                feedbackTexts[i].setTextColor(ContextCompat.getColor(this, R.color.black1));
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adHelper != null) {
            adHelper.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Premium status is checked on every resume, so a purchase made elsewhere removes the
        // banner the next time this screen returns.
        if (app != null && app.isPremium()) {
            if (adHelper != null) {
                adHelper.disable();
                adHelper = null;
            }
        } else {
            if (adHelper != null) {
                adHelper.resume();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The banner helper is destroyed only if it was not already disabled and cleared in
        // onResume.
        super.onDestroy();
        if (adHelper != null) {
            adHelper.destroy();
        }

        // The typeface reference is dropped before FontLoader.clearCache() so this activity keeps no
        // font after destruction.
        imageView = null;

        typeface = null;
        // The typeface field is cleared before the shared font cache, so this activity keeps no
        // font reference after destruction.
        FontLoader.clearCache();
    }

    private void openFeedbackEmail() {

        // The subject and body are Uri-encoded so spaces and symbols survive in the mailto query.
        // The cc parameter is left empty.
        String mailto = "mailto:feedback@app-support.example" +
                "?cc=" + "&subject=" + Uri.encode(getResources().getString(R.string.app_name) + " V1.5 7") +
                "&body=" + Uri.encode(getResources().getString(R.string.email_msg));

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse(mailto));
        try {
            // Uses request code 2299 so that coming back from the mail app hides the help panel.
            startActivityForResult(emailIntent, 2299);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ShareImageActivity.this, getResources().getString(R.string.email_error), Toast.LENGTH_SHORT).show();
            new ErrorReporter().report(e, "Exception");
        }
    }

}
