// Stand-in for the ads/consent/billing SDK: consent is never required, ads are plain placeholder
// views labelled "Ad", the interstitial shares at once, and billing always answers unpaid.
package ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import callbacks.ShareCallback;

/**
 * Ads, consent and premium state of the app.
 */
public class PurchaseManager {

    private boolean premium;

    /** The SDK is set up with the application; the stand-in needs nothing from it. */
    public PurchaseManager(Context context) {
    }

    /** Consent is not required here, so there is nothing to ask. */
    public void requestConsent(Activity activity) {
    }

    public boolean isPrivacyOptionsRequired() {
        return false;
    }

    /** No privacy options form exists while consent is not required. */
    public void showPrivacyOptions(Activity activity) {
    }

    /**
     * Puts a placeholder labelled "Ad" in the container unless premium. Always returns a manager,
     * also when the container is null.
     */
    public AdManager loadBannerAd(ViewGroup container) {
        TextView placeholder = null;
        if (container != null && !premium) {
            placeholder = new TextView(container.getContext());
            placeholder.setText("Ad");
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setTextColor(Color.DKGRAY);
            placeholder.setBackgroundColor(Color.LTGRAY);
            container.addView(placeholder, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return new AdManager(container, placeholder);
    }

    /** A "More apps" placeholder in the configured colours, unless premium. */
    public void loadMoreAppsAd(Activity activity, ViewGroup container, AdConfig.Builder config) {
        if (container == null || premium) {
            return;
        }
        TextView placeholder = new TextView(activity);
        placeholder.setText("More apps");
        placeholder.setGravity(Gravity.CENTER);
        if (config != null) {
            placeholder.setTextColor(config.themeColor);
            placeholder.setBackgroundColor(config.backgroundColor);
        }
        container.addView(placeholder, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** No interstitial is shown: sharing goes ahead at once. */
    public void showInterstitial(Activity activity, ShareCallback callback) {
        if (callback != null) {
            callback.shareImage();
        }
    }

    public boolean isPremium() {
        return premium;
    }

    /** The only way the premium state changes. */
    public void updatePremiumState(boolean premium) {
        this.premium = premium;
    }

    /** The billing stand-in always answers unpaid: nothing changes and false comes back. */
    public boolean purchasePremium(Activity activity) {
        return false;
    }
}
