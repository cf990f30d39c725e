/*
 * Reads phone-number and carrier details from the telephony services, but only after a permission
 * gate that a global SDK switch can close. From API 22 it builds one MobileNetworkProviderInfo per
 * active subscription. Below API 22 it falls back to the IMSI prefix of the single SIM. Each
 * public reader returns null, rather than an empty result, when permission is missing.
 */
package com.fenretix.sdk.wepay.utlis;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fenretix.permissions.CheckPermissionCompat;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.utils.extentions.ListX;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class SIMUtils {

    /**
     * 检查是否有权限
     *
     * @return 存在权限为true
     */
    public static boolean checkReadPhoneStatePermission(Context context) {
        // The global switch wins, so the result is false even if the permissions are granted.
        if (WbxSdkConstants.GlobalConfig.isDisableSensitivePermissions()) {
            return false;
        }
        // API 26 and above needs both READ_PHONE_STATE and READ_PHONE_NUMBERS. API 23 to 25 needs
        // READ_PHONE_STATE only. Older versions grant permissions at install, so the check returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// Android 8.0
            return CheckPermissionCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_PHONE_STATE
            ) && CheckPermissionCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_PHONE_NUMBERS
            );
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// Android 6.0
            return CheckPermissionCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_PHONE_STATE
            );
        }
        return true;
    }

    public static String getMainPhoneNumber(Context context) {
        if (!checkReadPhoneStatePermission(context)) {
            return null;
        }
        TelephonyManager telephonyManager = getService(context);
        // The platform may return null or an empty string when the SIM does not store its number.
        return telephonyManager.getLine1Number();
    }

    /**
     * 获取供应商
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private static MobileNetworkProviderInfo getProviderName(Context context) {
        if (!checkReadPhoneStatePermission(context)) {
            return null;
        }
        TelephonyManager manager = getService(context);
        try {
            String phoneNumber = getMainPhoneNumber(context);
            // Only runs below API 30. On API 30 and above, this method always returns null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                String subscriberId = manager.getSubscriberId();
                if (!TextUtils.isEmpty(subscriberId)) {
                    // Matches the leading IMSI digits (country code plus network code) against the
                    // carrier labels in the comments. An unmatched prefix falls through to null.
                    // Each match uses subId 0.
                    if (subscriberId.startsWith("46000") || subscriberId.startsWith("46002")) {
                        //中国移动
                        return new MobileNetworkProviderInfo(0, "中国移动", phoneNumber);
                    }
                    if (subscriberId.startsWith("46001")) {
                        //中国联通
                        return new MobileNetworkProviderInfo(0, "中国联通", phoneNumber);
                    }
                    if (subscriberId.startsWith("46003")) {
                        //中国电信
                        return new MobileNetworkProviderInfo(0, "中国电信", phoneNumber);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取手机运营商列表
     *
     * @return list
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static List<MobileNetworkProviderInfo> getProviderNameList(Context context) {
        if (!checkReadPhoneStatePermission(context)) {
            return null;
        }
        // From API 22, each active subscription gives one entry with its own id, carrier display
        // name and stored number.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subscriptionManager = (SubscriptionManager) context
                    .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> subscriptionInfoList = subscriptionManager
                    .getActiveSubscriptionInfoList();
            return ListX.map(
                    subscriptionInfoList,
                    subscriptionInfo ->
                            new MobileNetworkProviderInfo(
                                    subscriptionInfo.getSubscriptionId(),
                                    subscriptionInfo.getCarrierName(),
                                    subscriptionInfo.getNumber()
                            )
            );
        } else {
            TelephonyManager telephonyManager = getService(context);
            // Below API 22, the result holds at most one entry. It is null instead of an empty
            // list when the carrier is not recognized.
            MobileNetworkProviderInfo info = getProviderName(context);
            if (info != null) {
                return Collections.singletonList(info);
            }
            return null;
        }
    }

    public static TelephonyManager getService(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Serializable carrier record. subId is the platform subscription id from API 22, and 0 on the
     * older IMSI path.
     */
    public static final class MobileNetworkProviderInfo implements Serializable {
        private final int subId;
        private final CharSequence carrierName;
        private final String number;

        public MobileNetworkProviderInfo(int subId, CharSequence carrierName, String number) {
            this.subId = subId;
            this.carrierName = carrierName;
            this.number = number;
        }

        public CharSequence getCarrierName() {
            return carrierName;
        }

        public String getNumber() {
            return number;
        }

        public int getSubId() {
            return subId;
        }
    }
}
