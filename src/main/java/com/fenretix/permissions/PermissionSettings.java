/*
 * Singleton that drives the app's runtime-permission flow. requestPermission either runs doNext at
 * once, when every permission is granted and no SMS question is pending, or hands the list to
 * PermissionRequestActivity; the checkPermission overloads wrap that with dialogs whose text comes
 * from toHintMessage. Refused permissions are stored as keys in one private SharedPreferences file
 * shared by the save, remove and refusal-query methods, and a second file holds a single flag
 * marking the SMS question as asked. goGrant shows a dialog whose positive button picks a settings
 * intent by manufacturer and falls back to the app-details screen if launching fails.
 */
package com.fenretix.permissions;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.StringRes;

import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Blocker;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.function.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 权限申请设置类
 */
public enum PermissionSettings {

    /**
     * The single enum constant gives one process-wide instance, so mDeniedStatement is shared by
     * every caller.
     */
    INSTANCE;

    /**
     * Preferences file whose keys are permission strings the user refused; readers here only test
     * key presence and never read the stored value.
     */
    private static final String SP_NAME = "REFUSE_PERMISSION_RECORD";
    private static final String SP_CONFIG_SMS_PERMISSION = "SP_SMS_PERMISSION_CONFIG";
    private static final String SP_KEY_SMS_READ = "KEY_SMS_READ";
    /**
     * Lower-cased once at class load; goGrant matches it with contains, so any manufacturer string
     * containing a branch's substring takes that branch.
     */
    private static final String MANUFACTURER = Build.MANUFACTURER.toLowerCase();

    /**
     * Optional hint source, read on each four-argument checkPermission call, so a change applies
     * only to later requests.
     */
    private PermissionDeniedStatement mDeniedStatement;

    /**
     * Opens the system app-details screen for this package; used directly by several branches, on
     * newer API levels, and as the fallback when another intent fails to start.
     */
    private Intent defaultApi(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return intent;
    }

    private Intent huaweiApi(Context context) {
        // From API 23 the standard screen is used; only older releases get the explicit component.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return defaultApi(context);
        }
        // 华为特殊处理
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity"));
        return intent;
    }

    private Intent meizuApi(Context context){
        // The cut-off here is API 25 (N_MR1), so releases below it get the explicit security-app
        // component and the package extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){
            return defaultApi(context);
        }
        // 魅族特殊处理
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.putExtra("packageName", context.getPackageName());
        intent.setComponent(new ComponentName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity"));
        return intent;
    }

    private Intent oppoApi(Context context){
        return defaultApi(context);
    }

    private Intent samsungApi(Context context){
        return defaultApi(context);
    }

    private Intent smartisanApi(Context context){
        return defaultApi(context);
    }

    private Intent vivoApi(Context context){
        // Always an explicit component; note the extra key is spelled all lower-case, so the
        // target reads a different key than the camel-case one used in meizuApi.
        Intent intent = new Intent();
        intent.putExtra("packagename", context.getPackageName());
        // API 25 and above target one package, older releases another; if the chosen one is
        // missing, startActivity throws and goGrant falls back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){
            intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity"));
        }else{
            intent.setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.safeguard.SoftPermissionDetailActivity"));
        }
        return intent;
    }

    private Intent xiaomiApi(Context context){
        // Action-only intent with no component, so it starts whatever activity handles that
        // action; if none does, goGrant falls back to defaultApi.
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", context.getPackageName());
        return intent;
    }

    /**
     * 检查权限申请，并进行处理
     * @param activity
     * @param permission
     * @param doNext
     */
    public void checkPermission(Activity activity, String permission, Blocker doNext){
        // Every overload funnels into the five-argument version; here userAlertTips defaults to
        // false, so dismissing the explanation dialog does not start another check.
        checkPermission(activity, permission, doNext, false);
    }

    /**
     * 检查权限申请，并进行处理
     * @param activity
     * @param permission
     * @param doNext
     * @param userAlertTips
     */
    public void checkPermission(Activity activity, String permission, Blocker doNext, boolean userAlertTips){
        checkPermission(activity, Collections.singletonList(permission), doNext, userAlertTips);
    }

    /**
     * 检查权限申请，并进行处理
     * @param activity
     * @param permissions
     * @param doNext
     */
    public void checkPermission(Activity activity, List<String> permissions, Blocker doNext){
        checkPermission(activity, permissions, doNext, false);
    }

    /**
     * 检查权限申请，并进行处理
     * @param activity
     * @param permissions
     * @param doNext
     * @param userAlertTips
     */
    public void checkPermission(Activity activity, List<String> permissions, Blocker doNext, boolean userAlertTips){
        PermissionDeniedStatement deniedStatement = this.mDeniedStatement;
        // When no statement was set, a fresh PermissionDeniedStatementImpl is created for this
        // call only, so the five-argument version is never handed null from here.
        checkPermission(activity, permissions, doNext, userAlertTips, deniedStatement == null ? new PermissionDeniedStatementImpl() : deniedStatement);
    }

    /**
     * 检查权限申请，并进行处理
     * @param activity
     * @param permissions
     * @param doNext
     * @param userAlertTips
     * @param deniedStatement
     */
    public void checkPermission(Activity activity, List<String> permissions, Blocker doNext, boolean userAlertTips, PermissionDeniedStatement deniedStatement){
        // The fourth argument to requestPermission turns its groups into an explanation dialog
        // using getDeniedHint, the fifth turns its groups into the settings dialog using
        // getNeverHint; with a null deniedStatement every hint is empty and toHintMessage skips
        // them all.
        requestPermission(activity, permissions, doNext, grants -> {
            CharSequence message = toHintMessage(grants, group -> deniedStatement != null ? deniedStatement.getDeniedHint(group) : "");
            Blocker cb = null;
            if (userAlertTips){
                // With userAlertTips the dialog button restarts the whole check with the same
                // arguments and true, so the explanation can reappear on every dismissal until a
                // later request takes another path.
                cb = () -> checkPermission(activity, permissions ,doNext, true);
            }
            showAlertDialog(activity, message, cb);
        }, denies -> goGrant(activity, toHintMessage(denies, group -> deniedStatement != null ? deniedStatement.getNeverHint(group) : "")));
    }

    /**
     * 检查权限授权情况，Android版本小于23始终返回true
     * @param context
     * @param permission
     * @return
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkPermission(Context context, String permission){
        // Below API 23 permissions are granted at install time, so true is returned without a
        // lookup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true;
        }
        return CheckPermissionCompat.checkSelfPermission(context, permission);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkPermission(Context context, List<String> permissions){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true;
        }

        // Maps each permission to its granted state, so duplicate entries collapse into one key,
        // then returns ListX.none over those states with the predicate !state.
        Map<String, Boolean> permissionStates = MapX.toFlatMapValue(permissions, key -> CheckPermissionCompat.checkSelfPermission(context, key));
        return ListX.none(new ArrayList<>(permissionStates.values()), state -> !state);
    }

    public void goGrant(Context context, @StringRes int msg){
        goGrant(context, context.getString(msg));
    }

    public void goGrant(Context context, CharSequence msg){
        goGrant(context, msg, null);
    }

    /**
     * 去授权确认弹框
     * @param context
     * @param msg
     * @param cancel
     */
    public void goGrant(Context context, CharSequence msg, Blocker cancel){
        // Dialog construction is posted through AndroidX.runOnUiThread, so the dialog appears
        // later and this method returns at once.
        AndroidX.runOnUiThread(() -> {
            AlertDialog.Builder builder;
            // From API 21 the Material light dialog theme is applied; older releases use the
            // context's default dialog theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog);
            } else {
                builder = new AlertDialog.Builder(context);
            }
            // Not cancelable, so back or outside taps do nothing; only the negative button runs
            // cancel, and the positive button leaves it unrun.
            builder.setCancelable(false)
                .setTitle(R.string.ehk_permissions_txt_go_grant_permissions)
                .setMessage(msg)
                .setNegativeButton(R.string.ehk_permissions_txt_deny, (dialog, which) -> {
                    dialog.dismiss();
                    if (cancel != null) {
                        cancel.block();
                    }
                })
                .setPositiveButton(R.string.ehk_permissions_txt_go_grant, (dialog, which) -> {
                    Intent grantIntent;
                    // Branches are tested in order and the first substring match wins; a
                    // manufacturer matching none of them gets the same action-only intent as the
                    // branch above it.
                    if (MANUFACTURER.contains("huawei")){    // 华为
                        grantIntent = huaweiApi(context);
                    } else if(MANUFACTURER.contains("oppo")){ // oppo
                        grantIntent = oppoApi(context);
                    } else if(MANUFACTURER.contains("xiaomi")){ // 小米
                        grantIntent = xiaomiApi(context);
                    } else if(MANUFACTURER.contains("vivo")){ // vivo
                        grantIntent = vivoApi(context);
                    } else if(MANUFACTURER.contains("samsung")){ // samsung
                        grantIntent = samsungApi(context);
                    } else if(MANUFACTURER.contains("meizu")){ // meizu
                        grantIntent = meizuApi(context);
                    } else if(MANUFACTURER.contains("smartisan")){ // smartisan
                        grantIntent = smartisanApi(context);
                    }else{
                        grantIntent = xiaomiApi(context);
                    }
                    // NEW_TASK lets the settings screen start even when context is not an
                    // Activity.
                    grantIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try{
                        context.startActivity(grantIntent);
                    }catch (Exception e){
                        context.startActivity(defaultApi(context));
                    }
                }).create().show();
        });
    }

    /**
     * 去授权确认弹框
     * @param context
     * @param msgs
     */
    public void goGrant(Context context, @StringRes int[] msgs){
        // Joins the resolved strings with a newline between entries and none after the last; e.g.
        // two ids resolving to "a" and "b" give "a\nb", and an empty array gives an empty message.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < msgs.length; i++) {
            builder.append(context.getString(msgs[i]));
            if (i < msgs.length - 1){
                builder.append("\n");
            }
        }
        goGrant(context, builder.toString());
    }

    /**
     * 去授权确认弹框
     * @param context
     * @param msgs
     */
    public void goGrant(Context context, String[] msgs){
        StringBuilder builder = new StringBuilder();
        // Same joining as the int[] overload; a null element is appended as the text "null" by
        // StringBuilder.
        for (int i = 0; i < msgs.length; i++) {
            String msg = msgs[i];
            builder.append(msg);
            if (i < msgs.length - 1){
                builder.append("\n");
            }
        }
        goGrant(context, builder.toString());
    }

    /**
     * 判断是否已经被拒绝过指定权限
     * @param context
     * @param permissions 权限信息，例如：Manifest.permission.READ_PHONE_STATE
     * @return
     */
    public boolean hasUserRefusePermission(Context context, List<String> permissions){
        // Opens the refusal file once per element and records whether that permission key exists;
        // the result negates ListX.none over those flags with the predicate state.
        List<Boolean> configStates = ListX.map(permissions, permission -> {
            SharedPreferences permissionSp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            return permissionSp.contains(permission);
        });
        return !ListX.none(configStates,state -> state);
    }

    /**
     * 判断是否需要miui短信读取权限，
     * 这里进行二次保存判断，如果没有判断过即进行询问
     * @param context
     * @param permission
     * @return
     */
    public boolean isNeedMiuiSmsPermission(Context context, String permission){
        SharedPreferences permissionSp = context.getSharedPreferences(SP_CONFIG_SMS_PERMISSION, Context.MODE_PRIVATE);
        // The flag reads false until putMiuiSmsPermissionMark writes true, and nothing in this
        // class resets it.
        boolean isSmsCheck = permissionSp.getBoolean(SP_KEY_SMS_READ, false);
        // True only when RomTrait.isMiui() holds, the mark is unset and the permission is
        // RECEIVE_SMS; a null permission gives false because equals(null) is false.
        return RomTrait.isMiui() && !isSmsCheck && Manifest.permission.RECEIVE_SMS.equals(permission);
    }

    /**
     * 判断是否已经被拒绝过权限
     * @param context
     * @param permission
     * @return
     */
    public boolean isUserRefusePermission(Context context, String permission){
        SharedPreferences permissionSp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return permissionSp.contains(permission);
    }

    /**
     * 做miui短信权限已被询问过的标记
     * @param context
     */
    public void putMiuiSmsPermissionMark(Context context){
        SharedPreferences permissionSp = context.getSharedPreferences(SP_CONFIG_SMS_PERMISSION, Context.MODE_PRIVATE);
        permissionSp.edit().putBoolean(SP_KEY_SMS_READ, true).apply();
    }

    /**
     * 移出用户拒绝了指定权限记录
     * @param context
     * @param permissions 权限信息，例如：Manifest.permission.READ_PHONE_STATE
     */
    public void removeUserRefusePermissions(Context context, List<String> permissions){
        SharedPreferences permissionSp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Each removal is its own edit and apply; keys that were never saved are simply no-ops.
        for (int i = 0; i < permissions.size(); i++) {
            permissionSp.edit().remove(permissions.get(i)).apply();
        }
    }

    public void requestPermission(Activity activity, String permission, Blocker doNext, Consumer<List<PermissionGroup>> accept, Consumer<List<PermissionGroup>> denies){
        requestPermission(activity, Collections.singletonList(permission), doNext, accept, denies);
    }

    /**
     * 申请权限
     * @param activity
     * @param permissions
     * @param doNext
     * @param accept
     * @param denies
     */
    @TargetApi(23)
    public void requestPermission(Activity activity, List<String> permissions, Blocker doNext, Consumer<List<PermissionGroup>> accept, Consumer<List<PermissionGroup>> denies){
        List<String> pList = permissions;
        // READ_PHONE_NUMBERS exists only from API 26, so below that it is removed from the list
        // used for both checking and requesting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){ // API 26 以下不存在读取手机号码权限，去掉该权限
            pList = ListX.filter(permissions, permission -> !Manifest.permission.READ_PHONE_NUMBERS.equals(permission));
        }
        // The SMS lookup searches the unfiltered list and passes null when RECEIVE_SMS is absent,
        // which isNeedMiuiSmsPermission treats as not needed; otherwise the whole filtered list,
        // including already granted entries, goes to PermissionRequestActivity.
        if (checkPermission(activity, pList) && !isNeedMiuiSmsPermission(activity, ListX.find(permissions, permission -> Manifest.permission.RECEIVE_SMS.equals(permission)))){
            ObjectX.safeRun(doNext, Blocker::block);
        }else{
            PermissionRequestActivity.goRequestPermission(activity, pList, doNext, accept, denies);
        }
    }

    /**
     * 保存用户拒绝的权限
     * @param context
     * @param permissions 权限信息，例如：Manifest.permission.READ_PHONE_STATE
     */
    public synchronized void saveUserRefusePermissions(Context context, List<String> permissions){
        SharedPreferences permissionSp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        for (int i = 0; i < permissions.size(); i++) {
            String permission = permissions.get(i);
            // The stored 0 is never read by this class; only the key's presence marks a refusal,
            // and saving twice leaves one key.
            permissionSp.edit().putInt(permission, 0).apply();
        }
    }

    /**
     * 设置权限拒绝状态信息语句
     * @param deniedStatement
     */
    public void setDeniedStatement(PermissionDeniedStatement deniedStatement){
        this.mDeniedStatement = deniedStatement;
    }

    /**
     * 存在未授权且未被用户拒绝过的权限时返回 true
     * @param context
     * @param permissions
     * @return
     */
    public boolean shouldShowRequestPermissionRationale(Context context, List<String> permissions){
        // For each permission the flag is true when it is neither granted nor recorded as refused;
        // the result negates ListX.none over those flags with the predicate state.
        List<Boolean> isShowList = ListX.map(permissions, permission -> {
            boolean isCheck = checkPermission(context, permission);
            boolean isUserRefuse = isUserRefusePermission(context, permission);
            return !isCheck && !isUserRefuse;
        });
        return !ListX.none(isShowList,state -> state);
    }

    /**
     * 显示弹框说明
     * @param context
     * @param msg
     */
    public void showAlertDialog(Context context, CharSequence msg, Blocker cancel){
        // Built on the same posted, non-cancelable pattern as goGrant but with one button; cancel
        // runs after dismiss, which checkPermission uses to restart the check.
        AndroidX.runOnUiThread(() -> {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog);
            } else {
                builder = new AlertDialog.Builder(context);
            }
            builder.setCancelable(false)
                .setTitle(R.string.ehk_permissions_txt_need_to_grant_permissions)
                .setMessage(msg)
                .setPositiveButton(R.string.ehk_permissions_txt_understood, (dialog, which) -> {
                    dialog.dismiss();
                    if (cancel!=null){
                        cancel.block();
                    }
                }).create().show();
        });
    }

    /**
     * 转换为提示语
     * @param groups
     * @return
     */
    public CharSequence toHintMessage(List<PermissionGroup> groups, Function<PermissionGroup, CharSequence> config){
        // A null config yields a null message, which the dialogs then pass straight to setMessage.
        if (config == null){
            return null;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int number = 0;
        for (int i = 0; i < groups.size(); i++) {
            PermissionGroup group = groups.get(i);
            // Null groups, DEFAULT and groups whose hint is empty are skipped before numbering, so
            // they consume no number and add no newline.
            if (group == null || group == PermissionGroup.DEFAULT) continue;
            CharSequence msg = config.apply(group);
            if (TextUtils.isEmpty(msg)) continue;
            if (builder.length() > 0) {
                builder.append("\n");
            }
            // Numbering depends on the input size, not on how many lines survive: for [DEFAULT, g]
            // the size is 2, so g's hint is written as "1. hint"; a one-element list gets no
            // prefix.
            if (groups.size() > 1) {
                number++;
                builder.append(String.valueOf(number)).append(". ");
            }
            builder.append(msg);
        }
        // The colour span covers the whole text and is still set, from 0 to 0, when every group
        // was skipped and the builder is empty.
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#444444")), 0, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return builder;
    }
}
