package com.ZenneZo.thumbnailmaker;

import android.app.Application;

import ads.PurchaseManager;

/**
 * Application class named in the manifest. It owns the one ads, consent and billing manager that
 * every screen reaches through purchaseManager.
 */
public class ThumbnailMakerApplication extends Application {

    public PurchaseManager purchaseManager;

    @Override
    public void onCreate() {
        super.onCreate();
        purchaseManager = new PurchaseManager(this);
    }

    public boolean isPremium() {
        return purchaseManager != null && purchaseManager.isPremium();
    }
}
