/*
 * Static entry point of the wallet SDK that hands each call to the business or style API from
 * ServiceManager, to the key storage from CommonUtils, or to the behaviour trackers. The evoke
 * overloads chain down to the six-argument version, which checks its arguments in a fixed order.
 * On the first bad argument it returns a FAILED map and notifies the listener on the UI thread.
 * Otherwise it registers the listener, dispatches the request and returns a SUCCESS map. The only
 * state kept here is the permission-prompt object, which starts as the SDK default and can be
 * replaced but never cleared.
 */
package com.fenretix.sdk.wepay.interfaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.FloatRange;

import com.fenretix.sdk.tracker.NetworkBehaviorTrackService;
import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.kernel.api.ServiceManager;
import com.fenretix.sdk.wepay.kernel.biz.CommonUtils;
import com.fenretix.sdk.wepay.kernel.biz.EvokeResultMonitor;
import com.fenretix.sdk.wepay.kernel.biz.bo.WalletPairBO;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.platform.decoration.WidgetCate;
import com.fenretix.sdk.wepay.platform.decoration.WidgetDecoration;
import com.fenretix.sdk.wepay.platform.decoration.impl.WidgetDecorationImpl;
import com.fenretix.sdk.wepay.utlis.DebugLogUtils;
import com.fenretix.sdk.wepay.utlis.PLogUtil;
import com.fenretix.sdk.wepay.widget.LoadingTip;
import com.fenretix.utils.annotation.Description;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Description("微包SDK对外API")
public final class WalletPay {

    /**
     * Starts non-null and is only ever replaced by a non-null value, so getCustomPermission never
     * returns null.
     */
    private static CustomPermission sCustomPermission = new WbxSdkConstants.WbxCustomPermission();

    /**
     * Private constructor: the class is used only through its static members.
     */
    private WalletPay() {
    }

    @Description("注册唤起业务结果监听")
    public static void addOnEvokeResultListener(OnEvokeResultListener listener) {
        // A null listener is ignored silently rather than passed to the monitor.
        if (listener != null) {
            EvokeResultMonitor.getInstance().addOnEvokeResultListener(listener);
        }
    }

    @Description(lines = {
            "清除日志追踪记录",
            "日志内容不对外公布，仅作为协助线上问题排查使用",
            "功能开启需要商户联系技术支持并且提供需要排查的钱包ID与商编ID"
    })
    public static void clearTrackPointRecord() {
        // Both trackers are cleared: network records first, then user-behaviour records.
        NetworkBehaviorTrackService.clearRecord();
        UserBehaviorTrackService.clearRecord();
    }

    @Description("清除钱包缓存")
    public static void clearWalletCache() {
        // The tracking point is written before the cache is cleared, so the request is logged even
        // if the clear fails.
        UserBehaviorTrackService.point("清除钱包缓存");
        ServiceManager.getBizApi().clearWalletCache();
    }

    @Description("删除数字证书(非商户的商编证书);具体使用请查看文档；merchantId(var0)：商编, walletId(var1)：钱包ID")
    public static Map<String, Object> deleteCert(String merchantId, String walletId) {
        // Only walletId goes into the tracking map; merchantId is used just to build the wallet
        // pair for the delete.
        UserBehaviorTrackService.point(null, "删除证书", MapX.toMap(new Pair<>("walletId", walletId)));
        return ServiceManager.getBizApi().deleteCer(new WalletPairBO(merchantId, walletId));
    }

    @Description("关闭附着在页面的Loading弹窗")
    public static void dismissLoading(Activity activity) {
        LoadingTip.getInstance().hide(activity);
    }

    @Description(lines = {
            "唤起业务;具体使用请查看文档",
            "merchantId(var0) -> 商户商编.",
            "walletId(var1) -> 钱包Id.",
            "token(var2) -> 调起业务需要的token.",
            "source(var3) -> 调起业务的code.",
            "函数返回 Map<String, Object>",
            "业务检查通过，Map携带内容，{ \"result\" : \"SUCCESS\"}",
            "业务检查未通过，Map携带内容，{ \"result\" : \"FAILED\", \"cause\" : \"钱包初始化失败xxxxxxxx\"}"
    })
    public static Map<String, Object> evoke(String merchantId, String walletId, String token, AuthType source) {
        // Same as the five-argument form with no listener, so results reach only listeners
        // registered earlier.
        return evoke(merchantId, walletId, token, source, null);
    }

    @Description(lines = {
            "唤起业务;具体使用请查看文档",
            "merchantId(var0) -> 商户商编.",
            "walletId(var1) -> 钱包Id.",
            "token(var2) -> 调起业务需要的token.",
            "source(var3) -> 调起业务的code.",
            "listener(var4) -> 注册唤起业务结果监听",
            "函数返回 Map<String, Object>",
            "业务检查通过，Map携带内容，{ \"result\" : \"SUCCESS\"}",
            "业务检查未通过，Map携带内容，{ \"result\" : \"FAILED\", \"cause\" : \"钱包初始化失败xxxxxxxx\"}"
    })
    public static Map<String, Object> evoke(String merchantId, String walletId, String token, AuthType source, OnEvokeResultListener listener) {
        // Passes a null requestId down to the full overload.
        return evoke(merchantId, walletId, token, source, listener, null);
    }

    @Description(lines = {
            "唤起业务;具体使用请查看文档",
            "merchantId(var0) -> 商户商编.",
            "walletId(var1) -> 钱包Id.",
            "token(var2) -> 调起业务需要的token.",
            "source(var3) -> 调起业务的code.",
            "listener(var4) -> 注册唤起业务结果监听",
            "requestId(var5) -> 唯一标识，后台查询业务使用",
            "函数返回 Map<String, Object>",
            "业务检查通过，Map携带内容，{ \"result\" : \"SUCCESS\"}",
            "业务检查未通过，Map携带内容，{ \"result\" : \"FAILED\", \"cause\" : \"钱包初始化失败xxxxxxxx\"}"
    })
    public static Map<String, Object> evoke(String merchantId, String walletId, String token, AuthType source, OnEvokeResultListener listener, String requestId) {
        // The tracking point is written before any validation, so rejected attempts are recorded
        // too.
        UserBehaviorTrackService.point(ObjectX.safeRun(source, Enum::name, ""), "期望唤起业务");
        // Checks run as source, merchantId, walletId, token, and the first failure wins; with a
        // null source and an empty merchantId the caller gets only the generic parameter message.
        // A null source also reaches the listener as a null type.
        if (source == null) {
            return evokeHandlerOnFailure(listener, null, "钱包初始化失败,检查你设置的参数是否正确");
        }
        if (TextUtils.isEmpty(merchantId)) {
            return evokeHandlerOnFailure(listener, source, "钱包初始化失败,商户编号不能为空");
        }
        if (TextUtils.isEmpty(walletId)) {
            return evokeHandlerOnFailure(listener, source, "钱包初始化失败,钱包id不能为空");
        }
        // TextUtils.isEmpty treats null and "" alike. An empty token is accepted only for
        // MANUAL_CHECK_CER, INSTALL_CERT, AUTH_PERSON and ACCESS_OWN_PAYCODE. For example,
        // INSTALL_CERT with token null passes on, while any other type with token "" returns
        // FAILED.
        if (TextUtils.isEmpty(token) && source != AuthType.MANUAL_CHECK_CER && source != AuthType.INSTALL_CERT && source != AuthType.AUTH_PERSON && source != AuthType.ACCESS_OWN_PAYCODE) {
            return evokeHandlerOnFailure(listener, source, "钱包初始化失败,token不能为空");
        }
        // The argument dump is written only when the global debug flag is set.
        if (WbxSdkConstants.GlobalConfig.isDebug()) {
            DebugLogUtils.i(String.format(
                    Locale.CHINA,
                    "merchantId=%s, walletId=%s, token=%s, source=%s",
                    merchantId,
                    walletId,
                    token,
                    source
            ));
        }
        // The listener is registered before dispatch, so it is already attached when the business
        // API raises a result.
        if (listener != null) {
            EvokeResultMonitor.getInstance().addOnEvokeResultListener(listener);
        }
        ServiceManager.getBizApi().evoke(merchantId, walletId, token, source, requestId);
        // SUCCESS here only means the argument checks passed; the business outcome is reported
        // later through the evoke result listeners.
        return MapX.toMap(new Pair<>("result", EvokeResultStatus.SUCCESS));
    }

    /**
     * Shared failure path for evoke. It logs the message and returns a two-entry map with result
     * FAILED and the same message as cause.
     */
    private static Map<String, Object> evokeHandlerOnFailure(OnEvokeResultListener listener, AuthType type, String message) {
        PLogUtil.e(message);
        // The listener is called directly through triggerOnEvokeResult on the UI thread and is not
        // added to the monitor, so a rejected call leaves no registration behind.
        if (listener != null) {
            AndroidX.runOnUiThread(() -> EvokeResultMonitor.getInstance().triggerOnEvokeResult(listener, type, Status.FAIL, message));
        }
        return MapX.toMap(new Pair<>("result", EvokeResultStatus.FAILED), new Pair<>("cause", message));
    }

    @Description("数字证书文件是否存在")
    public static boolean existsPrivateKeyCerFile() {
        // Checks for the certificate of whichever wallet pair the key storage currently holds.
        final WalletPairBO walletPair = CommonUtils.getKeyStorage().getWallet();
        return existsPrivateKeyCerFile(walletPair.getMerchantId(), walletPair.getWalletId());
    }

    @Description("数字证书文件是否存在;merchantId(var0): 商编, walletId(var1): 钱包")
    public static boolean existsPrivateKeyCerFile(String merchantId, String walletId) {
        // Only a null walletId takes the general check, and merchantId is then ignored. An empty
        // walletId still goes to the pair-specific check.
        if (walletId == null) {
            // checkPfx() returns an Either-style result, and isRight() is read as "the file
            // exists".
            return CommonUtils.getKeyStorage().checkPfx().isRight();
        } else {
            return CommonUtils.getKeyStorage().checkPfx(new WalletPairBO(merchantId, walletId));
        }
    }

    public static CustomPermission getCustomPermission() {
        return sCustomPermission;
    }

    @Description("获取当前密码验证页面的验证方式")
    public static PayAuthType getDefaultValidatePasswordType() {
        return ServiceManager.getBizApi().getDefaultValidatePasswordType();
    }

    @Description("微包生成的设备编号")
    public static String getDeviceNumber() {
        return CommonUtils.getKeyStorage().getDeviceNumber();
    }

    /**
     * Returns whatever result object the WbxContext singleton holds at this moment.
     */
    public static Object getResultObject() {
        return WbxContext.getInstance().getResultObject();
    }

    @Description("获取当前SDK版本号")
    public static String getSdkVersion() {
        return ServiceManager.getBizApi().getSdkVersion();
    }

    @Description("无需屏幕适配名单")
    public static Collection<Class<? extends Activity>> notRequiredScreenAdaptList() {
        return ServiceManager.getBizApi().notRequiredScreenAdaptList();
    }

    @Description("注销唤起业务结果监听")
    public static void removeOnEvokeResultListener(OnEvokeResultListener listener) {
        if (listener != null) {
            EvokeResultMonitor.getInstance().removeOnEvokeResultListener(listener);
        }
    }

    @Description("设置证书目录; 具体使用请查看文档")
    public static void setCertificateDirectory(String directory) {
        // The directory is recorded in the tracker before it is stored in the global config.
        UserBehaviorTrackService.point(null, "设置Cer证书目录", MapX.toMap(new Pair<>("dir", directory)));
        WbxSdkConstants.GlobalConfig.setCertificateDirectory(directory);
    }

    @Description(value = "方法已经弃用;设置button与toolbar颜色;请使用 'setWidgetDecoration' 函数;buttonColor(var0): 按钮背景颜色,toolBarColor(var1): Toolbar背景颜色,buttonTextColor(var2): 按钮文字颜色,toolBarTextColor(var3): Toolbar标题文字颜色")
    @Deprecated
    public static void setColor(String buttonColor, String toolBarColor, String buttonTextColor, String toolBarTextColor) {
        // Builds exactly two decorations from the four colours: BUTTON with buttonColor and
        // buttonTextColor, TITLE_BAR with toolBarColor and toolBarTextColor. This is the same path
        // setWidgetDecoration takes.
        ServiceManager.getStyleApi().setWidgetDecoration(Arrays.asList(
                new WidgetDecorationImpl(
                        WidgetCate.BUTTON,
                        buttonColor,
                        buttonTextColor
                ),
                new WidgetDecorationImpl(
                        WidgetCate.TITLE_BAR,
                        toolBarColor,
                        toolBarTextColor
                )
        ));
    }

    @Description("设置自定义Loading弹窗;具体使用请查看文档")
    public static void setCustomLoading(Class<? extends AlertDialog> loadingClass) {
        ServiceManager.getStyleApi().setCustomLoading(loadingClass);
    }

    @Description("自定义权限申请提示内容")
    public static void setCustomPermission(CustomPermission customPermission) {
        // Passing null keeps the current prompts instead of resetting them to the default.
        if(customPermission != null) {
            WalletPay.sCustomPermission = customPermission;
        }
    }

    @Description("是否开启Debug模式,ture开启/false关闭")
    public static void setDebug(boolean debug) {
        ServiceManager.getBizApi().setDebug(debug);
    }

    @Description("设置密码验证页面的验证方式")
    public static void setDefaultValidatePasswordType(PayAuthType type) {
        // The chosen type goes into the tracking map before the business API stores it.
        UserBehaviorTrackService.point(null, "设置确认支付默认值", MapX.toMap(new Pair<>("type", type)));
        ServiceManager.getBizApi().setDefaultValidatePasswordType(type);
    }

    @Description(lines = {
            "是否禁用敏感权限,ture禁用/false不禁用； 禁用后, 收银台短信码支付方式, 不会自动获取短信验证码",
            "true(禁用)后请在主工程Manifest.xml中添加以下内容",
            "<uses-permission android:name=\"android.permission.READ_PHONE_NUMBERS\" tools:node=\"remove\" />",
            "<uses-permission android:name=\"android.permission.RECEIVE_SMS\" tools:node=\"remove\" />"
    })
    public static void setDisableSensitivePermissions(boolean disable) {
        ServiceManager.getBizApi().setDisableSensitivePermissions(disable);
    }

    @Description("设置Wbx环境;商户请忽略该函数,即使设置也将自动无效")
    public static void setEnvironment(String environmentName) {
        UserBehaviorTrackService.point(null, "设置环境", MapX.toMap(new Pair<>("environment", environmentName)));
        // The name is converted with Environment.toEnum, and the converted value, not the raw
        // string, is logged and applied.
        WbxSdkConstants.Environment environment = WbxSdkConstants.Environment.toEnum(environmentName);
        PLogUtil.e("YOUS SETUP ENVIRONMENT: " + environment);
        WbxSdkConstants.INSTANCE.setEnvironment(environment);
    }

    @Description("是否使用随机数字键盘;true开启/false关闭")
    public static void setRandomKeyboard(boolean random) {
        // The flag is tracked first and then passed to the business API.
        UserBehaviorTrackService.point(null, "设置随机数字键盘", MapX.toMap(new Pair<>("random", random)));
        ServiceManager.getBizApi().setRandomKeyboard(random);
    }

    @Description("设置toolbar返回键样式; AUTO 自动设置; BLACK 黑色; WHITE 白色")
    public static void setToolBarBackImg(ToolBarBackColorStyle style) {
        ServiceManager.getStyleApi().setToolBarBackImg(style);
    }

    @Description("设置toolbar返回键样式; AUTO 自动设置; BLACK 黑色; WHITE 白色; luminanceLimit 自动设置才会生效取值范围 0f~1f, luminance < limit ? WHITE : BLACK")
    public static void setToolBarBackImg(ToolBarBackColorStyle style, @FloatRange(from = 0, to = 1) float luminanceLimit) {
        // luminanceLimit only matters for AUTO. For example, with a limit of 0.5, a bar luminance
        // of 0.3 gives a white back icon and 0.7 gives a black one.
        ServiceManager.getStyleApi().setToolBarBackImg(style, luminanceLimit);
    }

    @Description("设置布局装饰;具体使用请查看文档")
    public static void setWidgetDecoration(List<WidgetDecoration> decorations) {
        // The list is handed to the style API as is; the deprecated setColor also ends up here.
        ServiceManager.getStyleApi().setWidgetDecoration(decorations);
    }
}
