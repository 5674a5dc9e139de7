/*
 * Process-wide holder that creates the billing and picture helpers for one activity and routes
 * activity results to the picture picker.
 */
package app.platform;

import android.app.Activity;
import android.content.Intent;

/**
 * 插件管理
 */
public class PluginHost {
    public Activity activity = null;
    public PicturePicker picker;
    public BillingManager billing;

    public static PluginHost instance = null;
    /**
     * Lazily creates the single instance; init must run before getPicker or getBilling return
     * non-null helpers.
     */
    public static PluginHost getInstance()
    {
        if (instance == null) {
            instance = new PluginHost();
        }
        return instance;
    }

    /**
     * Calling init again replaces both helpers and drops the SKU details and purchases cached by
     * the old BillingManager.
     */
    public void init(Activity ac) {
        activity = ac;
        billing = new BillingManager(activity);
        picker = new PicturePicker(activity);
    }

    public PicturePicker getPicker() { return picker; }
    /**
     * Only the picker receives activity results; billing outcomes arrive through the library's
     * listener instead.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getPicker().onActivityResult(requestCode, resultCode, data);
    }

    public BillingManager getBilling() {
        return billing;
    }

}
