/*
 * Runs the app's home screen, which routes menu taps to the other screens, handles ads, consent
 * and premium state, and on first launch moves stored images into app-private storage. In onCreate
 * it checks the migration database; if any thumbnail, background or sticker rows exist, it asks
 * for image permission and then starts MigrateTask. MigrateTask hides the menus, copies each file
 * on a background thread, rewrites its stored path, and reports progress through the loading text.
 * When the task finishes it restores the menus and, if any item failed, offers an email report
 * built from the per-item results and a scan of the public picture folder.
 */
package com.ZenneZo.thumbnailmaker.main;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.ZenneZo.thumbnailmaker.PremiumActivity;
import com.ZenneZo.thumbnailmaker.R;
import com.ZenneZo.thumbnailmaker.ThumbnailMakerApplication;

import fonts.FontLoader;
import common.MigrationResult;

import styleables.ErrorReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import ads.AdManager;

import utils.DeviceInfo;
import utils.PermissionHelper;

/**
 * Both permission launchers feed into the same permissionRequested flag. The migration flow and
 * the lifecycle overrides read app and adManager, so both can stay null and every use checks them
 * first.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    Typeface appFont,secondaryFont;
    /**
     * Used only by the saved-history button, so a grant from this launcher opens history rather
     * than starting migration.
     */
    private ActivityResultLauncher<String[]> photoPermissionLauncher;
    /**
     * Used only by the migration check, so its callback leads to startMigration.
     */
    private ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * Starts false and becomes true after the first rationale request from either flow. Its
     * current value goes to PermissionHelper on each later request.
     */
    private boolean permissionRequested = false;
    TextView versionText;
    private LinearLayout mainLayout1;
    private LinearLayout mainLayout2;
    private RelativeLayout policyLayout;
    /**
     * Stays null when the running Application is not ThumbnailMakerApplication, and every use
     * below checks for that.
     */
    private ThumbnailMakerApplication app = null;
    /**
     * Null until onCreate loads a banner, and set back to null in onResume once the user is
     * premium, so onPause and onDestroy then skip it.
     */
    private AdManager adManager = null;
    private TextView loadingText;
    TextView premiumText;


    /**
     * Used by both the direct tap path and the permission callback, so the screen opens and
     * animates the same way in each case.
     */
    private void openSavedHistory() {
        Intent i = new Intent(MainActivity.this, SavedHistoryActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }

    /**
     * The result map is not read. The permission state is asked again from PermissionHelper, so a
     * grant made by any route opens history and a refusal shows the rationale again.
     */
    private void onPhotoPermissionResult(Map<String, Boolean> result) {
        if (PermissionHelper.hasPermission(MainActivity.this, PermissionHelper.PermissionType.IMAGE)) {
            openSavedHistory();
        } else {
            PermissionHelper.showRationaleAndRequest(
                    MainActivity.this,
                    getResources().getString(R.string.app_name),
                    permissionRequested,
                    PermissionHelper.PermissionType.IMAGE,
                    photoPermissionLauncher
            );
            permissionRequested = true;
        }
    }

    /**
     * Request code 1111 matches the one used when the premium screen is launched from premiumText.
     * After a purchase, the purchase manager is told the new state; a non-premium result does
     * nothing here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1111){
            if(app!=null && app.isPremium()){
                app.purchaseManager.updatePremiumState(app.isPremium());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each tile has this activity as its click listener, so the view id chooses the action.
        // Ids that match no branch are ignored.
        int id = v.getId();
        if (id == R.id.lay_poster) {
            Intent intent = new Intent(MainActivity.this, SelectImageActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.trans_left_in,R.anim.trans_left_out);
        } else if (id == R.id.lay_photos) {
            // There are three cases: already granted opens history at once, a refusal that still
            // allows a rationale shows it first, and otherwise the system request launches
            // directly. All three go through photoPermissionLauncher, so the answer arrives in
            // onPhotoPermissionResult.
            if (PermissionHelper.hasPermission(MainActivity.this, PermissionHelper.PermissionType.IMAGE)) {
                openSavedHistory();

            } else if (PermissionHelper.shouldShowRationale(MainActivity.this, PermissionHelper.PermissionType.IMAGE)) {
                PermissionHelper.showRationaleAndRequest(
                        MainActivity.this,
                        getResources().getString(R.string.app_name),
                        permissionRequested,
                        PermissionHelper.PermissionType.IMAGE,
                        photoPermissionLauncher
                );
                permissionRequested = true;
            } else {
                PermissionHelper.launchPermissionRequest(photoPermissionLauncher, PermissionHelper.PermissionType.IMAGE);
            }
        } else if (id == R.id.lay_design) {
            Intent templates = new Intent(this, TemplatesActivity.class);
            startActivity(templates);
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        } else if (id == R.id.lay_more) {
            // Play Store
            String developerId = getResources().getString(R.string.dev_name);
            // The developer id comes from a string resource and is appended as a query value to
            // the store's developer-page URL.
            String url = "https://play.google.com/store/apps/developer?id=" + developerId;
            Intent storeIntent = new Intent(Intent.ACTION_VIEW);
            storeIntent.setData(Uri.parse(url));
            startActivity(storeIntent);
        } else if (id == R.id.privacypolicy) {
            // When the consent flow needs a privacy-options form, that form replaces the policy
            // page. onCreate relabels this same button in that case so its text matches.
            if (app != null && app.purchaseManager.isPrivacyOptionsRequired()) {
                app.purchaseManager.showPrivacyOptions(this);
            } else {
                String privacyPolicyUrl = getString(R.string.privacy_policy_link);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(privacyPolicyUrl));
                startActivity(browserIntent);
            }
        }
    }

    /**
     * Same pattern as onPhotoPermissionResult, but a grant starts migration and a refusal asks
     * again through permissionLauncher.
     */
    private void onMediaPermissionResult(Map<String, Boolean> result) {
        if (PermissionHelper.hasPermission(MainActivity.this, PermissionHelper.PermissionType.IMAGE)) {
            startMigration();
        } else {
            PermissionHelper.showRationaleAndRequest(
                    MainActivity.this,
                    getResources().getString(R.string.app_name),
                    permissionRequested,
                    PermissionHelper.PermissionType.IMAGE,
                    permissionLauncher
            );
            permissionRequested = true;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView inflates the layout, which is
        // why these calls come first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        if (getApplication() instanceof ThumbnailMakerApplication) {
            app = (ThumbnailMakerApplication) getApplication();
        }

        // Check premium status
        if (app != null && app.isPremium()) {
            app.purchaseManager.updatePremiumState(app.isPremium());
        }

        // Consent is requested only for non-premium users. The privacy button label is swapped
        // before the rest of the views are styled.
        if (app != null && !app.isPremium()) {
            app.purchaseManager.requestConsent(this);
            if (app.purchaseManager.isPrivacyOptionsRequired()) {
                TextView privacyButton = findViewById(R.id.privacypolicy);
                privacyButton.setText(R.string.privacy_settings);
            }
        }
        if (app != null) {
            // The banner is loaded whether or not the user is premium. onResume later disables and
            // drops it for premium users.
            adManager=app.purchaseManager.loadBannerAd(findViewById(R.id.ad_container));
        }
        // The ActivityResult API requires launchers to be registered before the activity starts.
        // Both are also needed by the migration check further down this method, so they are
        // registered first.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> onMediaPermissionResult(result)
        );
        photoPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> onPhotoPermissionResult(result)
        );

        appFont = FontLoader.getAppFont(this);
        secondaryFont = FontLoader.getBodyFont(this);

        TextView txtApp = findViewById(R.id.txtApp);
        txtApp.setTypeface(appFont);
        TextView txt1 = findViewById(R.id.txt1);
        txt1.setTypeface(appFont);
        TextView txt2 = findViewById(R.id.txt2);
        txt2.setTypeface(appFont);
        TextView txt3 = findViewById(R.id.txt3);
        txt3.setTypeface(appFont);
        TextView txt4 = findViewById(R.id.txt4);
        txt4.setTypeface(appFont);
        TextView privacytxt = findViewById(R.id.privacypolicy);
        privacytxt.setTypeface(appFont);
        premiumText = findViewById(R.id.premium_txt);
        mainLayout1=findViewById(R.id.main_lay1);
        mainLayout2=findViewById(R.id.main_lay2);
        policyLayout=findViewById(R.id.policy_version_premium);
        loadingText=findViewById(R.id.txt_load);

        premiumText.setTypeface(appFont);
        versionText = findViewById(R.id.version_txt);
        versionText.setTypeface(appFont);
        // Fixed text shown in the version label, not read from the package.
        String version="V 1.5";
        versionText.setText(version);

        RelativeLayout layPoster = findViewById(R.id.lay_poster);
        RelativeLayout layPhotos = findViewById(R.id.lay_photos);
        RelativeLayout layMore = findViewById(R.id.lay_more);
        RelativeLayout layDesign = findViewById(R.id.lay_design);

        layPoster.setOnClickListener(this);
        layPhotos.setOnClickListener(this);
        layMore.setOnClickListener(this);
        layDesign.setOnClickListener(this);
        // Opens the premium screen with the reward-video dialog turned off. The 1111 request code
        // comes back in onActivityResult.
        premiumText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, PremiumActivity.class);
                intent.putExtra("showRewardVideoDialog", false);
                startActivityForResult(intent,1111);
            }
        });
        // The database file is checked before any queries so that a missing file skips migration
        // entirely. Rows from all three tables are counted together, so one non-empty table is
        // enough to start the flow.
        MigrationDatabase migrationDatabase = MigrationDatabase.getInstance(MainActivity.this);
        String dbFilePath = migrationDatabase.getDatabaseName();
        File dbFile = new File(dbFilePath);
        if (dbFile.exists()) {
            ArrayList<MigrationItem> thumbnails = migrationDatabase.getThumbnailItems();
            ArrayList<MigrationItem> backgrounds = migrationDatabase.getBackgroundItems();
            ArrayList<MigrationItem> stickers = migrationDatabase.getStickerItems();
            int count = thumbnails.size() + backgrounds.size() + stickers.size();
            if (count > 0) {
                if (PermissionHelper.hasPermission(MainActivity.this, PermissionHelper.PermissionType.IMAGE)) {
                    // Returning here skips the menu reveal at the end of this method. MigrateTask
                    // hides the menus in onPreExecute and shows them again in showReport.
                    startMigration();
                    // The task shows the progress text now and the menus when it reports.
                    return;
                } else if (PermissionHelper.shouldShowRationale(MainActivity.this, PermissionHelper.PermissionType.IMAGE)) {
                    // Show rationale if permission was denied but not permanently
                    PermissionHelper.showRationaleAndRequest(
                            MainActivity.this,
                            getResources().getString(R.string.app_name),
                            permissionRequested,
                            PermissionHelper.PermissionType.IMAGE,
                            permissionLauncher
                    );
                    // In the two permission branches below, the menus are still revealed right
                    // away. Migration only starts later from onMediaPermissionResult if the grant
                    // arrives.
                    permissionRequested = true;
                } else {
                    PermissionHelper.launchPermissionRequest(permissionLauncher,PermissionHelper.PermissionType.IMAGE);
                }
            }
        }
        // Reached when there is no database, no rows, or a permission request is pending, so the
        // home menus show and the loading text hides.
        mainLayout1.setVisibility(View.VISIBLE);
        mainLayout2.setVisibility(View.VISIBLE);
        policyLayout.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.GONE);
    }
    /**
     * The database file is checked again because this is also called from the permission callback.
     * If the file has gone by then, the menus are shown instead of starting a task.
     */
    private void startMigration() {
        MigrationDatabase migrationDatabase = MigrationDatabase.getInstance(MainActivity.this);
        String dbFilePath=migrationDatabase.getDatabaseName();
        File dbFile=new File(dbFilePath);
        Log.i("dbFilePath",dbFilePath+" exists "+dbFile.exists());
        if (dbFile.exists()){
            new MigrateTask().execute();
        }else{
            mainLayout1.setVisibility(View.VISIBLE);
            mainLayout2.setVisibility(View.VISIBLE);
            policyLayout.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.GONE);
        }
    }
    /**
     * The work and its progress updates follow AsyncTask's thread split. onPreExecute and
     * onPostExecute run on the main thread, doInBackground runs on a worker, and migrateFiles
     * posts its progress text back with runOnUiThread.
     */
    public class MigrateTask extends AsyncTask<String, String, ArrayList<MigrationResult>> {

        @Override
        protected void onPreExecute() {
            mainLayout1.setVisibility(View.GONE);
            mainLayout2.setVisibility(View.GONE);
            policyLayout.setVisibility(View.GONE);
            loadingText.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<MigrationResult> doInBackground(String... params) {
            // The String parameters are passed on, but migrateFiles does not read them.
            return migrateFiles(params);
        }

        @Override
        protected void onPostExecute(ArrayList<MigrationResult> results) {
            showReport(results);

        }

        /**
         * Reads the three item lists, joins them in the order thumbnails, backgrounds, stickers,
         * and migrates each one, collecting one result per item. Any Exception or Error is
         * reported and added as one failed result with an empty type, so showReport counts it but
         * adds no detail line for it.
         */
        protected ArrayList<MigrationResult> migrateFiles(String... params) {
            ArrayList<MigrationResult> migrationResults = new ArrayList<>();
            try {
                MigrationDatabase migrationDatabase = MigrationDatabase.getInstance(MainActivity.this);
                ArrayList<MigrationItem> thumbnails = migrationDatabase.getThumbnailItems();
                ArrayList<MigrationItem> backgrounds = migrationDatabase.getBackgroundItems();
                ArrayList<MigrationItem> stickers = migrationDatabase.getStickerItems();
                int size = thumbnails.size() + backgrounds.size() + stickers.size();
                // Progress per item in percent, used as value = (int)(count * factor). With 4
                // items, factor is 25, so after items 1 to 4 the text shows 25, 50, 75 and 100.
                float factor = 100;
                if (size > 0) {
                    factor = 100.0f / size;
                }
                // With no rows, a single successful "nothing to transfer" result is returned.
                // showReport sees no failures and only restores the menus.
                if (size == 0) {
                    migrationResults.add(new MigrationResult("", true, MainActivity.this.getString(R.string.no_transfer_found), ""));
                    return migrationResults;
                }
                ArrayList<MigrationItem> migrationItems = new ArrayList<>(thumbnails);
                migrationItems.addAll(backgrounds);
                migrationItems.addAll(stickers);

                MigrationResult migrationResult;
                int success = 0, count = 0;
                for (MigrationItem migrationItem : migrationItems) {
                    migrationResult = migrateItem(migrationItem);
                    count++;
                    // A new local is made on each pass so the Runnable captures a fixed value, not
                    // the changing counter.
                    int value = (int) (count * factor);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingText.setText(String.format("%s.. "+value+"%%", MainActivity.this.getResources().getString(R.string.migrate_complete)));
                        }
                    });
                    if (migrationResult.success) success++;
                    migrationResults.add(migrationResult);
                }
                // Source files are deleted only when every item succeeded. A single failure leaves
                // all originals in place, and the database is closed only on this non-throwing
                // path.
                if (success == migrationItems.size()) {
                    for (MigrationItem item : migrationItems) {
                        deleteMigratedFile(item.getPath());
                    }
                }
                migrationDatabase.close();
            } catch (Error | Exception e) {
                e.printStackTrace();
                new ErrorReporter().report(e, "Exception");
                migrationResults.add(new MigrationResult("", false, e.getMessage(), ""));
            }
            return migrationResults;
        }

        /**
         * Counts successes and failures. For each of the four item types, only the first failure
         * adds a detail line, so the message stays short when many files fail. Results whose type
         * matches none of the four, such as the one built from an exception, are counted without
         * details.
         */
        protected void showReport(ArrayList<MigrationResult> migrationResults) {
            StringBuilder details = new StringBuilder();
            int successfulCount = 0, unSuccessfulCount = 0;
            boolean thumbnailOldFound = false, thumbNailNewFound = false, backgroundFound = false, stickerFound = false;
            for (MigrationResult migrationResult : migrationResults) {
                if (migrationResult.success) {
                    successfulCount++;
                } else {
                    unSuccessfulCount++;
                    if (migrationResult.type.equals(MigrationItem.ItemType.TEMPLATE_MASTER_THUMB.name()) && !thumbnailOldFound) {
                        thumbnailOldFound = true;
                        details.append("\n");
                        details.append(" DataPath ");
                        details.append(migrationResult.dataPath);
                        details.append(" MigrateSuccessful ");
                        details.append(migrationResult.success);
                        details.append(" Message ");
                        details.append(migrationResult.message);
                        details.append(" Type ");
                        details.append(migrationResult.type);
                    } else if (migrationResult.type.equals(MigrationItem.ItemType.TEMPLATE_INFO_THUMB.name()) && !thumbNailNewFound) {
                        thumbNailNewFound = true;
                        details.append("\n");
                        details.append(" DataPath ");
                        details.append(migrationResult.dataPath);
                        details.append(" MigrateSuccessful ");
                        details.append(migrationResult.success);
                        details.append(" Message ");
                        details.append(migrationResult.message);
                        details.append(" Type ");
                        details.append(migrationResult.type);
                    } else if (migrationResult.type.equals(MigrationItem.ItemType.TEMPLATE_INFO_TEMP_PATH.name()) && !backgroundFound) {
                        backgroundFound = true;
                        details.append("\n");
                        details.append(" DataPath ");
                        details.append(migrationResult.dataPath);
                        details.append(" MigrateSuccessful ");
                        details.append(migrationResult.success);
                        details.append(" Message ");
                        details.append(migrationResult.message);
                        details.append(" Type ");
                        details.append(migrationResult.type);
                    } else if (migrationResult.type.equals(MigrationItem.ItemType.COMPONENT_INFO_STICKER_PATH.name()) && !stickerFound) {
                        stickerFound = true;
                        details.append("\n");
                        details.append(" DataPath ");
                        details.append(migrationResult.dataPath);
                        details.append(" MigrateSuccessful ");
                        details.append(migrationResult.success);
                        details.append(" Message ");
                        details.append(migrationResult.message);
                        details.append(" Type ");
                        details.append(migrationResult.type);
                    }
                }
            }
            // The dialog and storage scan appear only when something failed. The menus below are
            // restored in every case, so the screen never stays on the loading text after the task
            // ends.
            if (unSuccessfulCount > 0) {
                String storageReport = collectStorageReport();
                String msg = "Files Migrating Successful =  " + successfulCount + " Files Migrating UnSuccessful " + unSuccessfulCount + details.toString() + "\n\n" + storageReport;
                showErrorDialog(getResources().getString(R.string.migrate_message), getResources().getString(R.string.report_issue_file), getResources().getString(R.string.migrate_message), msg);
            }
            mainLayout1.setVisibility(View.VISIBLE);
            mainLayout2.setVisibility(View.VISIBLE);
            policyLayout.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; the exit dialog decides.
        showExitDialog();
    }

    /**
     * Builds a plain-text summary of the public DCIM folder for the error report. Only entries
     * whose path contains the stickers folder name are examined. For each one, the category1 and
     * thumbnail subfolders are reported if present; otherwise the folder itself is reported in
     * their place, so it can appear twice. A null listFiles result is reported as a readable flag
     * instead of an item count.
     */
    private String collectStorageReport() {
        StringBuilder str = new StringBuilder();
        try {
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Print the absolute path of each file/directory
                    Log.i("file1", "" + file.getAbsolutePath());
                    String filesPath = file.getAbsolutePath();
                    if (filesPath.contains("ThumbnailMaker Stickers")) {
                        File directory = new File(filesPath);
                        if (directory.isDirectory()) {
                            File categoryDirectory = new File(filesPath + File.separator + "category1");
                            if (categoryDirectory.exists() && categoryDirectory.isDirectory()) {
                                File[] files1 = categoryDirectory.listFiles();
                                if (files1 != null) {
                                    int length1 = files1.length;
                                    str.append(categoryDirectory.getAbsolutePath());
                                    str.append(" No. of Items ");
                                    str.append(length1);
                                    str.append("\n");
                                } else {
                                    boolean read = categoryDirectory.canRead();
                                    str.append(categoryDirectory.getAbsolutePath());
                                    str.append(" File Readable ");
                                    str.append(read);
                                    str.append("\n");
                                }
                            } else {
                                File[] files1 = directory.listFiles();
                                if (files1 != null) {
                                    int length1 = files1.length;
                                    str.append(filesPath);
                                    str.append(" No. of Items ");
                                    str.append(length1);
                                    str.append("\n");
                                } else {
                                    boolean read = directory.canRead();
                                    str.append(filesPath);
                                    str.append(" File Readable ");
                                    str.append(read);
                                    str.append("\n");
                                }
                            }
                            File thumbnailDirectory = new File(filesPath + File.separator + "thumbnail");
                            if (thumbnailDirectory.exists() && thumbnailDirectory.isDirectory()) {
                                File[] files1 = thumbnailDirectory.listFiles();
                                if (files1 != null) {
                                    int length1 = files1.length;
                                    str.append(thumbnailDirectory.getAbsolutePath());
                                    str.append(" No. of Items ");
                                    str.append(length1);
                                    str.append("\n");
                                } else {
                                    boolean read = thumbnailDirectory.canRead();
                                    str.append(thumbnailDirectory.getAbsolutePath());
                                    str.append(" File Readable ");
                                    str.append(read);
                                    str.append("\n");
                                }
                            } else {
                                File[] files1 = directory.listFiles();
                                if (files1 != null) {
                                    int length1 = files1.length;
                                    str.append(filesPath);
                                    str.append(" No. of Items ");
                                    str.append(length1);
                                    str.append("\n");
                                } else {
                                    boolean read = directory.canRead();
                                    str.append(filesPath);
                                    str.append(" File Readable ");
                                    str.append(read);
                                    str.append("\n");
                                }

                            }
                        } else {
                            boolean read = directory.canRead();
                            str.append(filesPath);
                            str.append(" File Readable ");
                            str.append(read);
                            str.append("\n");
                        }
                    }
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
            new ErrorReporter().report(e, "Exception");
            str.append(" Error ");
            str.append(e.getMessage());
        }
        return str.toString();
    }

    /**
     * Shows a cancelable dialog with appName as the heading and title as the body. The tag and
     * error strings are not shown; they are used only to build the email text if the user reports.
     */
    private void showErrorDialog(String appName, String title, String tag, String error) {
        final Dialog dialog = new Dialog(MainActivity.this, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.error_dialog);
        TextView txtapp = dialog.findViewById(R.id.txtapp);
        txtapp.setTypeface(appFont);
        txtapp.setText(appName);
        TextView txt = dialog.findViewById(R.id.txt);
        txt.setTypeface(appFont);
        txt.setText(title);
        Button
                btn_ok = dialog.findViewById(R.id.btn_ok);
        btn_ok.setTypeface(appFont);
        btn_ok.setText(getResources().getString(R.string.no1));
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnReport = dialog.findViewById(R.id.btn_conti);

        btnReport.setTypeface(appFont);
        btnReport.setText(getResources().getString(R.string.report));
        btnReport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // ACTION_SENDTO with a mailto URI limits the chooser to email apps. The body joins
                // the tag, the full error text, a do-not-edit notice and device details. If no
                // email app exists, the error is only reported and nothing is shown.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.dev_mail)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " V1.5 7");
                emailIntent.putExtra(Intent.EXTRA_TEXT, tag + "\n\n" + error + "\n\n" + getResources().getString(R.string.do_not_edit_info) + "\n" + DeviceInfo.getDeviceDetails(MainActivity.this));
                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException ex) {
                    new ErrorReporter().report(ex, "Exception");
                }
            }
        });
        dialog.show();
    }

    /**
     * Picks an action from the stored path. A path with a "/." segment is handled in the first
     * block. A path with a "/1" segment is checked in the second block. Any path that yields no
     * result is reported as not found. A hidden path that was copied still goes through the second
     * check if it also contains "/1", so that result can be replaced.
     */
    public MigrationResult migrateItem(MigrationItem migrationItem) {
        String dataPath = migrationItem.getPath();
        File migrationFile = new File(dataPath);
        boolean updateSuccess;
        MigrationResult migrationResult = null;
        // A missing hidden file has its stored path cleared for its type and counts as a success,
        // so it does not block deleting the other originals. The message still says the file was
        // not found.
        if (dataPath.contains("/.")) {
            // Hidden files
            if (!migrationFile.exists()) {
                MigrationDatabase migrationDatabase = MigrationDatabase.getInstance(MainActivity.this);
                updateSuccess = false;
                if (migrationItem.getType() == MigrationItem.ItemType.TEMPLATE_INFO_THUMB) {
                    updateSuccess = migrationDatabase.updateThumbnailPath("", migrationItem.getId());
                } else if (migrationItem.getType() == MigrationItem.ItemType.TEMPLATE_INFO_TEMP_PATH) {
                    updateSuccess = migrationDatabase.updateBackgroundPath("", migrationItem.getId());
                } else if (migrationItem.getType() == MigrationItem.ItemType.COMPONENT_INFO_STICKER_PATH) {
                    updateSuccess = migrationDatabase.updateStickerPath("", migrationItem.getId());
                }
                migrationDatabase.close();
                String message = updateSuccess ? MainActivity.this.getResources().getString(R.string.file_update_db) : MainActivity.this.getResources().getString(R.string.file_update_db_error);
                return new MigrationResult(migrationFile.getAbsolutePath(), true, message + " " + MainActivity.this.getResources().getString(R.string.file_exists_error), migrationItem.getType().name());
            } else if (!migrationFile.canRead()) {
                // Migrate To -> 1
                dataPath = dataPath.replace("/.", "/1");
                MigrationDatabase migrationDatabase = MigrationDatabase.getInstance(MainActivity.this);
                updateSuccess = false;
                if (migrationItem.getType() == MigrationItem.ItemType.TEMPLATE_INFO_THUMB) {
                    updateSuccess = migrationDatabase.updateThumbnailPath(dataPath, migrationItem.getId());
                } else if (migrationItem.getType() == MigrationItem.ItemType.TEMPLATE_INFO_TEMP_PATH) {
                    updateSuccess = migrationDatabase.updateBackgroundPath(dataPath, migrationItem.getId());
                } else if (migrationItem.getType() == MigrationItem.ItemType.COMPONENT_INFO_STICKER_PATH) {
                    updateSuccess = migrationDatabase.updateStickerPath(dataPath, migrationItem.getId());
                }
                migrationDatabase.close();
                String message = (updateSuccess ? MainActivity.this.getResources().getString(R.string.file_update_db) : MainActivity.this.getResources().getString(R.string.file_update_db_error)) + " " + MainActivity.this.getResources().getString(R.string.path) + " " + dataPath;
                return new MigrationResult(migrationItem.getPath(), false, message + " " + MainActivity.this.getResources().getString(R.string.file_access_error) + " " + migrationFile.getAbsolutePath(), migrationItem.getType().name());
            } else {
                migrationResult = migrateFile(migrationFile, migrationItem);
            }
        }
        if (dataPath.contains("/1")) {
            // Paths with "/1" must exist and be readable before copying. Otherwise a failure
            // naming the absolute path is returned.
            if (!migrationFile.exists()) {
                return new MigrationResult(migrationFile.getAbsolutePath(), false, MainActivity.this.getResources().getString(R.string.file_exists_error) + " " + migrationFile.getAbsolutePath(), migrationItem.getType().name());
            } else if (!migrationFile.canRead()) {
                return new MigrationResult(migrationFile.getAbsolutePath(), false, MainActivity.this.getResources().getString(R.string.file_access_error) + " " + migrationFile.getAbsolutePath(), migrationItem.getType().name());
            } else {
                // Migrate
                migrationResult = migrateFile(migrationFile, migrationItem);
            }
        }
        // Catches paths that match neither pattern, and any case where migrateFile still returns
        // null.
        if (migrationResult == null) {
            migrationResult = new MigrationResult(migrationFile.getAbsolutePath(), false, MainActivity.this.getResources().getString(R.string.file_found_error) + " " + migrationFile.getAbsolutePath(), migrationItem.getType().name());
        }
        return migrationResult;
    }

    /**
     * Returns true only when an existing file is deleted. In that case it also broadcasts a media
     * scan for the path so the gallery drops the removed file. A missing file or an exception
     * returns false.
     */
    private boolean deleteMigratedFile(String dataPath) {
        try {
            File file = new File(dataPath);
            if (file.exists()) {
                boolean flag = file.delete();
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                return flag;
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReporter().report(e, "Exception");
        }
        return false;
    }

    /**
     * Copies one file into the app's external Pictures folder, in a subfolder chosen by item type;
     * other types leave the subfolder name empty. The file keeps its name. After a copy, the item
     * counts as a success only if its database path was also updated to the new location.
     */
    private MigrationResult migrateFile(File migrationFile, MigrationItem migrationItem) {
        MigrationResult migrationResult = null;
        File outputFile;
        String outputPath;
        boolean updateDbSuccess;
        String folder = "";
        if (migrationItem.getType() == MigrationItem.ItemType.TEMPLATE_INFO_THUMB) {
            folder = "Thumbnail";
        } else if (migrationItem.getType() == MigrationItem.ItemType.TEMPLATE_INFO_TEMP_PATH) {
            folder = "Background";
        } else if (migrationItem.getType() == MigrationItem.ItemType.COMPONENT_INFO_STICKER_PATH) {
            folder = "Sticker";
        }
        try {
            File pictureOutputDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File parentOutputFolder = new File(pictureOutputDir, folder);
            // If the folder cannot be created, a RuntimeException is thrown, and the catch below
            // turns it into a failed result carrying the resource message.
            if (!parentOutputFolder.exists()) {
                boolean dirCreated = parentOutputFolder.mkdirs();
                if (!dirCreated) {
                    throw new RuntimeException(getResources().getString(R.string.create_dir_err));
                }
            }
            outputFile = new File(parentOutputFolder.getPath() + File.separator + migrationFile.getName());
            // An existing target with the same name is reused. FileOutputStream in copyFile
            // truncates it, so an earlier copy is overwritten.
            if (!outputFile.exists()) {
                if (!outputFile.createNewFile())
                    return new MigrationResult(migrationFile.getAbsolutePath(), false, getResources().getString(R.string.output_file_error) + " " + outputFile.getAbsolutePath(), migrationItem.getType().name());
            }

            boolean success = copyFile(migrationFile, outputFile);
            if (success) {
                outputPath = outputFile.getAbsolutePath();
                MigrationDatabase migrationDatabase = MigrationDatabase.getInstance(MainActivity.this);
                updateDbSuccess = false;
                if (migrationItem.getType() == MigrationItem.ItemType.TEMPLATE_INFO_THUMB) {
                    updateDbSuccess = migrationDatabase.updateThumbnailPath(outputPath, migrationItem.getId());
                } else if (migrationItem.getType() == MigrationItem.ItemType.TEMPLATE_INFO_TEMP_PATH) {
                    updateDbSuccess = migrationDatabase.updateBackgroundPath(outputPath, migrationItem.getId());
                } else if (migrationItem.getType() == MigrationItem.ItemType.COMPONENT_INFO_STICKER_PATH) {
                    updateDbSuccess = migrationDatabase.updateStickerPath(outputPath, migrationItem.getId());
                }
                migrationDatabase.close();
                // When the update succeeds, the message is just the success text. When it fails,
                // the output path is added so the report shows where the copy was written.
                String message = updateDbSuccess ? getResources().getString(R.string.file_update_db) : getResources().getString(R.string.file_update_db_error) + " " + outputPath;
                migrationResult = new MigrationResult(migrationFile.getAbsolutePath(), updateDbSuccess, message, migrationItem.getType().name());
            } else {
                migrationResult = new MigrationResult(migrationFile.getAbsolutePath(), false, getResources().getString(R.string.transfer_error) + "\n" + getResources().getString(R.string.input_file) + " " + migrationFile.getAbsolutePath() + "\n" + getResources().getString(R.string.output_file) + " " + outputFile.getAbsolutePath(), migrationItem.getType().name());
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
            new ErrorReporter().report(e, "Exception");
            migrationResult = new MigrationResult(migrationFile.getAbsolutePath(), false, e.getMessage(), migrationItem.getType().name());
        }
        return migrationResult;
    }

    /**
     * Streams in 1 KB chunks until read returns -1. Both streams are closed by try-with-resources.
     * It returns true only when the whole copy finished with no exception; a partial copy leaves
     * the output file in place but returns false.
     */
    public static boolean copyFile(File inputFile, File outputFile) {
        boolean b = false;
        try (InputStream is = new FileInputStream(inputFile);
             OutputStream os = new FileOutputStream(outputFile)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
            b = true;
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReporter().report(e, "Exception");
        }
        return b;
    }

    /**
     * The button with id yes only dismisses the dialog. The button with id no finishes the
     * activity and ends the process with System.exit.
     */
    private void showExitDialog() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        dialog.setContentView(R.layout.exitalert_dialog);
        dialog.setCancelable(true);

        TextView txtHeader = dialog.findViewById(R.id.header_text);
        txtHeader.setTypeface(FontLoader.getHeaderFont(this));
        TextView txt = dialog.findViewById(R.id.msg);
        txt.setTypeface(FontLoader.getBodyFont(this));

        Button btnyes = dialog.findViewById(R.id.yes);
        btnyes.setTypeface(FontLoader.getBodyFont(this));

        Button btnno = dialog.findViewById(R.id.no);
        btnno.setTypeface(FontLoader.getBodyFont(this));
        btnyes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnno.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
                System.exit(0);
            }
        });

        dialog.show();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adManager is null when no banner was loaded or when onResume already disabled it for a
        // premium user.
        if (adManager!=null){
            adManager.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adManager!=null){
            adManager.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Disable ads if premium
        if (app != null && app.isPremium()) {
            if (adManager!=null){
                adManager.disable();
                adManager=null;
            }
        }else{
            // Resume ad if not premium
            if (adManager!=null){
                adManager.resume();
            }
        }

        // Update premium button text
        if (app != null && app.isPremium()) {
            premiumText.setText(getString(R.string.manage_premium));
        } else {
            premiumText.setText(getString(R.string.inapp_tittle));
        }

    }
}
