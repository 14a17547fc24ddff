package com.ZenneZo.thumbnailmaker;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Premium screen: what premium gives and a buy button. The answer of the billing service is shown
 * on the screen.
 */
public class PremiumActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        ThumbnailMakerApplication app = (ThumbnailMakerApplication) getApplication();
        TextView statusText = findViewById(R.id.txt_status);
        statusText.setText(app.isPremium() ? R.string.premium_active : R.string.premium_inactive);
        findViewById(R.id.btn_bck).setOnClickListener(v -> finish());
        findViewById(R.id.btn_buy).setOnClickListener(v ->
                statusText.setText(app.purchaseManager.purchasePremium(this) ? R.string.premium_active : R.string.purchase_failed));
    }
}
