/*
 * A process-wide singleton that holds the account identifiers, account JSON, per-account page
 * storage and environment. Each setter keeps a field copy and writes to the private "CACHE"
 * preferences. Identifier getters read the preferences first and use the field only when the key
 * is absent, so values survive restarts. Page storage is keyed by the account's "phone" field, so
 * an account with a phone must be set before setStorage or getStorage can do anything.
 */
package com.fenretix.sdk.wecash;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.fenretix.sdk.wecash.app.App;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.utils.property.Lazy;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public enum WeCashSDK {
    INSTANCE;
    /**
     * Preferences are opened on first use, so App.get() must already have an application by then.
     */
    private final Lazy<SharedPreferences> spLazy = new Lazy<>(() -> App.get().getApplication().getSharedPreferences("CACHE", Context.MODE_PRIVATE));
    private String merchantId;
    private String tokenId;
    private String uniqueDeviceId;
    private String id;
    private JSONObject accountInfo;
    private Environment environment;

    public void setEnvironment(Environment environment) {
        this.environment = environment;
        // 数据对接
        if (environment != null) {
            // Uppercasing with Locale.ROOT keeps the mapping to WbxSdkConstants.Environment
            // independent of the device locale; a null environment leaves WbxSdkConstants
            // untouched.
            WbxSdkConstants.INSTANCE.setEnvironment(WbxSdkConstants.Environment.toEnum(environment.getName().toUpperCase(Locale.ROOT)));
        }
    }

    public Environment getEnvironment() {
        // When no environment is set, a new default named "PRO" is returned on each call.
        return environment == null
                ? new Environment() {
            @Override
            public String getName() {
                return "PRO";
            }

            @Override
            public String getBaseUrl() {
                return "https://api.platform.example/";
            }
        }
                : environment;
    }

    public void cleanAccount() {
        accountInfo = null;
        // Only the account is cleared; the identifiers and the per-phone storage stay in
        // preferences.
        spLazy.getValue().edit().remove("account").apply();
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
        spLazy.getValue().edit().putString("merchantId", merchantId).apply();
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
        spLazy.getValue().edit().putString("tokenId", tokenId).apply();
    }

    public void setUniqueDeviceId(String uniqueDeviceId) {
        this.uniqueDeviceId = uniqueDeviceId;
        spLazy.getValue().edit().putString("uniqueDeviceId", uniqueDeviceId).apply();
    }

    public void setId(String id) {
        this.id = id;
        spLazy.getValue().edit().putString("id", id).apply();
    }

    public void setAccountInfo(JSONObject accountInfo) {
        this.accountInfo = accountInfo;
        // Passing null clears only the memory copy, and getAccountInfo will reload the stored
        // account.
        if (accountInfo != null) {
            spLazy.getValue().edit().putString("account", accountInfo.toString()).apply();
        }
    }

    public void setStorage(JSONObject storage) {
        if (storage != null) {
            try {
                // If the account has no phone, getString throws JSONException, which is logged,
                // and nothing is saved.
                String key = getAccountInfo().getString("phone");
                spLazy.getValue().edit().putString(key, storage.toString()).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public JSONObject getStorage() {
        String value = "{}";
        try {
            String key = getAccountInfo().getString("phone");
            // For example, a phone of "123" reads the key "123"; a missing key yields "{}" and so
            // an empty object.
            value = spLazy.getValue().getString(key, value);
            return new JSONObject(value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    public String getMerchantId() {
        // A stored value wins; the field is used only when the key has never been written.
        return spLazy.getValue().getString("merchantId", merchantId);
    }

    public String getTokenId() {
        return spLazy.getValue().getString("tokenId", tokenId);
    }

    public String getUniqueDeviceId() {
        return spLazy.getValue().getString("uniqueDeviceId", uniqueDeviceId);
    }

    public String getId() {
        return spLazy.getValue().getString("id", id);
    }

    public JSONObject getAccountInfo() {
        if (accountInfo != null) {
            return accountInfo;
        }

        String key = "{}";
        // The default "{}" means an empty object is returned and cached when no account is stored.
        String value = spLazy.getValue().getString("account", key);
        try {
            return accountInfo = new JSONObject(value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only when the stored account text is not valid JSON.
        return null;
    }

    public void openWecashPage(Activity activity, Uri uri) {
        WeCashWebActivity.toHereWithIntentForResult(activity, uri, null, null);
    }
}
