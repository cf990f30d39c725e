/*
 * Holds the SDK's process-wide configuration as one enum singleton. Nested holder classes cover
 * file storage, a set of URLs per server environment, permission hint texts, a WebView event key,
 * global behaviour switches and HTTP settings. Nearly every setting is a static Delegates field,
 * so one value is shared by all callers in the process and a setter's change is seen by every
 * later getter. The only state on INSTANCE is the current environment, and changing it also pushes
 * the new value into WbxNetworkImpl's singleton.
 */
package com.fenretix.sdk.wepay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;

import com.fenretix.permissions.PermissionGroup;
import com.fenretix.sdk.wepay.interfaces.CustomPermission;
import com.fenretix.sdk.wepay.network.WbxDnsResolver;
import com.fenretix.sdk.wepay.network.WbxNetworkImpl;
import com.fenretix.sdk.wepay.utlis.PLogUtil;
import com.fenretix.utils.annotation.Description;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.StringX;
import com.fenretix.utils.function.Function;
import com.fenretix.utils.property.Delegates;
import com.fenretix.volley.oio.Dns;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;


/**
 * INSTANCE is the single constant, and it owns only the environment delegate declared at the end.
 * Everything else here is reached statically through the nested classes.
 */
public enum WbxSdkConstants {

    INSTANCE;

    /**
     * File storage configuration
     */
    public static final class FileConfig {

        /**
         * 100 * 1024 is 102400, which makes this 100 KiB when read as bytes.
         */
        public static final long MAX_FILE_LENGTH = 100 * 1024;

        /**
         * Resolves the images directory under the app's internal files directory and creates it on
         * every call. mkdirs does nothing when the directory already exists, so repeated calls
         * return the same path.
         */
        public static File getImageDataFile(Context context) {
            File img = new File(context.getFilesDir(), "/images/");
            img.mkdirs();
            return img;
        }
    }

    /**
     * Environment types, providing the HTTP service base URL and HTML5 agreement page URLs of each environment
     */
    public enum Environment {

        /**
         * Each constant passes six URLs in constructor order: base URL, privacy policy, service
         * agreement, payment code agreement, directions for use and free-password authorization.
         * The DEV, QA and UAT hosts carry a prefix, and PRO has none.
         */
        DEV(
                "https://dev-webox.pay.example/",
                "https://dev-static.pay.example/webox/agreement/privacyPolicy.shtml",
                "https://dev-static.pay.example/webox/agreement/serviceAgreement.shtml",
                "https://dev-static.pay.example/webox/agreement/paymentCodeAgreement.shtml",
                "https://dev-static.pay.example/webox/agreement/directionsForUse.shtml",
                "https://dev-static.pay.example/webox/agreement/avoidSecretAuthorization.shtml"
        ),
        QA(
                "https://qa-webox.pay.example/",
                "https://qa-static.pay.example/webox/agreement/privacyPolicy.shtml",
                "https://qa-static.pay.example/webox/agreement/serviceAgreement.shtml",
                "https://qa-static.pay.example/webox/agreement/paymentCodeAgreement.shtml",
                "https://qa-static.pay.example/webox/agreement/directionsForUse.shtml",
                "https://qa-static.pay.example/webox/agreement/avoidSecretAuthorization.shtml"
        ),
        UAT(
                "https://uat-webox.pay.example/",
                "https://uat-static.pay.example/webox/agreement/privacyPolicy.shtml",
                "https://uat-static.pay.example/webox/agreement/serviceAgreement.shtml",
                "https://uat-static.pay.example/webox/agreement/paymentCodeAgreement.shtml",
                "https://uat-static.pay.example/webox/agreement/directionsForUse.shtml",
                "https://uat-static.pay.example/webox/agreement/avoidSecretAuthorization.shtml"
        ),
        PRO(
                "https://webox.pay.example/",
                "https://static.pay.example/webox/agreement/privacyPolicy.shtml",
                "https://static.pay.example/webox/agreement/serviceAgreement.shtml",
                "https://static.pay.example/webox/agreement/paymentCodeAgreement.shtml",
                "https://static.pay.example/webox/agreement/directionsForUse.shtml",
                "https://static.pay.example/webox/agreement/avoidSecretAuthorization.shtml"
        ),
        ;

        private final String baseUrl;
        private final String privacyPolicyUrl;
        private final String serviceAgreementUrl;
        private final String paymentCodeAgreementUrl;

        private final String directionsForUseUrl;
        /**
         * Holds the sixth constructor argument, the authorization agreement page, and
         * getFreePasswordAgreementUrl returns it.
         */
        private final String freePasswordAgreementUrl;

        Environment(final String baseUrl,
                    final String privacyPolicyUrl,
                    final String serviceAgreementUrl,
                    final String paymentCodeAgreementUrl,
                    final String directionsForUseUrl,
                    final String freePasswordAgreementUrl) {
            this.baseUrl = baseUrl;
            this.privacyPolicyUrl = privacyPolicyUrl;
            this.serviceAgreementUrl = serviceAgreementUrl;
            this.paymentCodeAgreementUrl = paymentCodeAgreementUrl;
            this.directionsForUseUrl = directionsForUseUrl;
            this.freePasswordAgreementUrl = freePasswordAgreementUrl;
        }

        /**
         * Upper-casing with Locale.ROOT lets "uat" or "Uat" map to UAT whatever the device
         * language is. Any failure lands in the catch, logs a warning and yields PRO. That covers
         * an unknown name such as "staging", which makes valueOf throw, an empty string, and null,
         * which makes toUpperCase throw.
         */
        public static Environment toEnum(String environment) {
            try {
                return Environment.valueOf(environment.toUpperCase(Locale.ROOT));
            } catch (Throwable e) {
                PLogUtil.w(String.format("Cannot be convert '%s' to %s enum", environment,
                        Environment.class.getSimpleName()));
                return PRO;
            }
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getDirectionsForUseUrl() {
            return directionsForUseUrl;
        }

        public String getFreePasswordAgreementUrl() {
            return freePasswordAgreementUrl;
        }

        public String getPaymentCodeAgreementUrl() {
            return paymentCodeAgreementUrl;
        }

        public String getPrivacyPolicyUrl() {
            return privacyPolicyUrl;
        }

        public String getServiceAgreementUrl() {
            return serviceAgreementUrl;
        }

        /**
         * Gives the same answer as negating INSTANCE.isTestEnvironment(), but asks it of this
         * constant rather than the current environment.
         */
        public boolean isPro() {
            return this == PRO;
        }
    }

    /**
     * Supplies the SDK's Chinese hint texts for denied permissions and never-ask permissions
     * through the CustomPermission contract. The static toHintMessage joins per-group hints into
     * one numbered message.
     */
    public static final class WbxCustomPermission implements CustomPermission {

        /**
         * 将授权组逐项转换为提示文本并合并（多于一项时加序号）
         *
         * @param permissionGroups          授权组
         * @param hintMessageBuilderCreator 创建提示的构造工厂
         * @return 合并后的提示信息，构造工厂为null时返回null
         */
        public static CharSequence toHintMessage(List<PermissionGroup> permissionGroups,
                                                 Function<PermissionGroup, CharSequence> hintMessageBuilderCreator) {
            // A null creator returns null before the list is read. With a non-null creator, a null
            // list throws at permissionGroups.size().
            if (null == hintMessageBuilderCreator) {
                return null;
            }
            SpannableStringBuilder formatter = new SpannableStringBuilder();
            int displayIndex = 0;
            for (int index = 0; index < permissionGroups.size(); index++) {
                PermissionGroup permissionGroup = permissionGroups.get(index);
                // Null entries and DEFAULT are skipped without using up a display number.
                if (null == permissionGroup || PermissionGroup.DEFAULT == permissionGroup) {
                    continue;
                }
                CharSequence formatted = hintMessageBuilderCreator.apply(permissionGroup);
                // A creator result that is null or empty is skipped as well. getDeniedHint and
                // getNeverHint both return null for groups they do not cover, so those groups drop
                // out if either method is the creator.
                if (TextUtils.isEmpty(formatted)) {
                    continue;
                }
                // A "\n" separates each shown entry from the one before it, so nothing trails the
                // last shown entry.
                if (formatter.length() > 0) {
                    formatter.append("\n");
                }
                // Numbering depends on the size of the input list, not on how many entries are
                // shown. [CAMERA, STORAGE] gives "1. <camera hint>\n2. <storage hint>". [DEFAULT,
                // CAMERA] still has size 2, so its single shown entry is "1. <camera hint>".
                // [CAMERA] alone gets no number.
                if (permissionGroups.size() > 1) {
                    formatter.append(String.valueOf(++displayIndex)).append(". ");
                }
                formatter.append(formatted);
            }
            // One colour span covers the whole built text, and any bold or italic spans from the
            // creator stay in place. When nothing was appended, the span has zero length and an
            // empty builder is returned rather than null.
            formatter.setSpan(new ForegroundColorSpan(Color.parseColor("#444444")), 0, formatter.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            return formatter;
        }

        @Override
        public SpannableStringBuilder getDeniedHint(PermissionGroup permissionGroup) {
            // Each of the five covered groups builds the same shape of text: the permission name
            // in bold, where it is used, the deny-and-don't-ask phrase in bold italic, then the
            // consequence. Unlike getNeverHint, this covers LOCATION, PHONE and MICROPHONE but not
            // SMS. Every other group returns null.
            if (PermissionGroup.CAMERA == permissionGroup) {
                SpannableStringBuilder formatter = new SpannableStringBuilder();
                formatter.append(AndroidX.getSpan("相机权限", new StyleSpan(Typeface.BOLD)));
                formatter.append("将在人像支付与认证以及OCR证件扫描相关功能中使用，选择");
                formatter.append(AndroidX.getSpan("拒绝(禁止)且不再询问", new StyleSpan(Typeface.BOLD_ITALIC)));
                formatter.append("相关功能将不再支持");
                return formatter;
            } else if (PermissionGroup.STORAGE == permissionGroup) {
                SpannableStringBuilder formatter = new SpannableStringBuilder();
                formatter.append(AndroidX.getSpan("读写手机存储权限", new StyleSpan(Typeface.BOLD)));
                formatter.append("将在OCR文件以及其它临时文件读写相关功能中使用，选择");
                formatter.append(AndroidX.getSpan("拒绝(禁止)且不再询问", new StyleSpan(Typeface.BOLD_ITALIC)));
                formatter.append("部分功能将不再支持");
                return formatter;
            } else if (PermissionGroup.LOCATION == permissionGroup) {
                SpannableStringBuilder formatter = new SpannableStringBuilder();
                formatter.append(AndroidX.getSpan("定位权限", new StyleSpan(Typeface.BOLD)));
                formatter.append("将在错误信息采集相关功能中使用，选择");
                formatter.append(AndroidX.getSpan("拒绝(禁止)且不再询问", new StyleSpan(Typeface.BOLD_ITALIC)));
                formatter.append("将不再获取该权限数据");
                return formatter;
            } else if (PermissionGroup.PHONE == permissionGroup) {
                SpannableStringBuilder formatter = new SpannableStringBuilder();
                formatter.append(AndroidX.getSpan("获取手机信息权限", new StyleSpan(Typeface.BOLD)));
                formatter.append("将在错误信息采集相关功能中使用，选择");
                formatter.append(AndroidX.getSpan("拒绝(禁止)且不再询问", new StyleSpan(Typeface.BOLD_ITALIC)));
                formatter.append("将不再获取该权限数据");
                return formatter;
            } else if (PermissionGroup.MICROPHONE == permissionGroup) {
                SpannableStringBuilder formatter = new SpannableStringBuilder();
                formatter.append(AndroidX.getSpan("录音权限", new StyleSpan(Typeface.BOLD)));
                formatter.append("将在网页收银台相关功能中使用，选择");
                formatter.append(AndroidX.getSpan("拒绝(禁止)且不再询问", new StyleSpan(Typeface.BOLD_ITALIC)));
                formatter.append("相关功能将不再支持");
                return formatter;
            } else {
                return null;
            }
        }

        @Override
        public SpannableStringBuilder getNeverHint(PermissionGroup permissionGroup) {
            // The order is reversed from getDeniedHint: the usage sentence comes first and the
            // bold permission name ends the text. Only CAMERA, STORAGE and SMS get a hint, and
            // every other group returns null.
            if (PermissionGroup.CAMERA == permissionGroup) {
                SpannableStringBuilder formatter = new SpannableStringBuilder();
                formatter.append("人像支付与认证以及OCR证件扫描相关功能需要使用");
                formatter.append(AndroidX.getSpan("相机权限", new StyleSpan(Typeface.BOLD)));
                return formatter;
            } else if (PermissionGroup.STORAGE == permissionGroup) {
                SpannableStringBuilder formatter = new SpannableStringBuilder();
                formatter.append("OCR文件以及其它临时文件读写相关功能需要使用");
                formatter.append(AndroidX.getSpan("读写手机存储权限", new StyleSpan(Typeface.BOLD)));
                return formatter;
            } else if (PermissionGroup.SMS == permissionGroup) {
                SpannableStringBuilder formatter = new SpannableStringBuilder();
                formatter.append("获取支付短信验证码需要使用");
                formatter.append(AndroidX.getSpan("短信权限", new StyleSpan(Typeface.BOLD)));
                return formatter;
            } else {
                return null;
            }
        }
    }

    /**
     * WebView 配置标签类
     */
    public static final class WebViewFlag {
        /**
         * WebView返回事件
         */
        public static final String WEB_VIEW_BACK_EVENTS = "walletEvents";
    }

    /**
     * Global parameter
     */
    public static final class GlobalConfig {

        /**
         * Set the Debug switch to print more detailed logs and global Toast
         */
        @Description("是否开启Debug")
        private static final Delegates<Boolean> K_DEBUG_DELEGATE = new Delegates<>(false);

        /**
         * 设置证书查询目录
         */
        @Description("设置证书查询目录")
        private static final Delegates<String> K_CERTIFICATE_DIRECTORY_DELEGATE = new Delegates<>(StringX.empty());

        /**
         * 允许简单密码（连续、生日）
         */
        @Description("设置允许简单密码（连续、生日）")
        private static final Delegates<Boolean> K_ALLOW_EASY_PASSWORD = new Delegates<>(true);

        /**
         * 顶部ToolBar背景绘制是否支持圆角
         */
        @Description("设置顶部Toolbar背景绘制是否支持圆角")
        private static final Delegates<Boolean> K_DISABLE_TOOLBAR_GRADIENT_DRAWABLE_CORNER_RADIUS =
                new Delegates<>(true);

        /**
         * 禁用敏感权限
         */
        @Description("设置禁用敏感权限")
        private static final Delegates<Boolean> K_DISABLE_SENSITIVE_PERMISSIONS = new Delegates<>(true);

        /**
         * 禁用页面自适应名单
         */
        @Description("增加禁用页面自适应名单")
        private static final Set<Class<? extends Activity>> K_NOT_REQUIRED_SCREEN_ADAPT_LIST = new HashSet<>();

        /**
         * 网络LoadingTip禁用Back键返回
         */
        @Description("设置禁用网络LoadingTip可用Back键返回")
        private static final Delegates<Boolean> K_DISABLE_BACK_PRESSED_ON_LOADING_TIP = new Delegates<>(false);

        /**
         * 网络LoadingTip可用Back键返回的上限次（超过上限则触发 {@code Dialog#dismiss}）
         */
        @Description("设置网络LoadingTip可用Back键返回的上限次（超过上限则触发 {@code Dialog#dismiss}）")
        private static final Delegates<Integer> K_BACK_PRESSED_LIMIT_COUNT_ON_LOADING_TIP = new Delegates<>(1);

        /**
         * APP唯一标识
         */
        @Description("设置app唯一标识")
        private static final Delegates<String> K_APP_IDENTIFIES = new Delegates<>("");

        /**
         * 测试版本-微包版本
         */
        @Description("测试版本-设置微包版本")
        private static final Delegates<String> K_TEST_WBX_VERSION = new Delegates<>("");

        /**
         * Stores the string without any check. Until this is called, getCertificateDirectory
         * returns the initial StringX.empty() value.
         */
        @Description("设置证书路径，具体请看文档")
        public static void setCertificateDirectory(String certificateDirectory) {
            K_CERTIFICATE_DIRECTORY_DELEGATE.setValue(certificateDirectory);
        }

        /**
         * 获取证书目录
         */
        public static String getCertificateDirectory() {
            return K_CERTIFICATE_DIRECTORY_DELEGATE.getValue();
        }

        /**
         * Starts as true, so simple passwords stay allowed until a caller passes false.
         */
        @Description("设置是否允许简单密码(本地正则校验)，默认true；" +
                "true允许连续、重复、生日，false 不允许")
        public static void setAllowEasyPassword(boolean allowEasyPassword) {
            K_ALLOW_EASY_PASSWORD.setValue(allowEasyPassword);
        }

        /**
         * 是否允许 简单易于破解密码 连续、重复、生日
         */
        public static boolean isAllowEasyPassword() {
            return K_ALLOW_EASY_PASSWORD.getValue();
        }

        /**
         * A true value means corners are not drawn, and the initial value is true. A caller must
         * pass false to get rounded toolbar backgrounds.
         */
        @Description("设置Toolbar背景继承自GradientDrawable的图像是否使用圆角,默认true；" +
                "ture禁止圆角，false允许")
        public static void setDisableToolbarGradientDrawableCornerRadius(boolean disableToolbarGradientDrawableCornerRadius) {
            K_DISABLE_TOOLBAR_GRADIENT_DRAWABLE_CORNER_RADIUS.setValue(disableToolbarGradientDrawableCornerRadius);
        }

        public static boolean isDisableToolbarGradientDrawableCornerRadius() {
            return K_DISABLE_TOOLBAR_GRADIENT_DRAWABLE_CORNER_RADIUS.getValue();
        }

        /**
         * Starts as true, so sensitive permissions count as disabled unless
         * setDisableSensitivePermissions(false) is called.
         */
        public static boolean isDisableSensitivePermissions() {
            return K_DISABLE_SENSITIVE_PERMISSIONS.getValue();
        }

        public static void setDisableSensitivePermissions(boolean disableSensitivePermissions) {
            K_DISABLE_SENSITIVE_PERMISSIONS.setValue(disableSensitivePermissions);
        }

        /**
         * The backing HashSet keeps one entry when the same Activity class is added twice.
         */
        public static void addNotRequiredScreenAdapt(Class<? extends Activity> clazz) {
            K_NOT_REQUIRED_SCREEN_ADAPT_LIST.add(clazz);
        }

        /**
         * Merges every class from the given set. A null set throws from addAll.
         */
        public static void addNotRequiredScreenAdapt(Set<Class<? extends Activity>> clazz) {
            K_NOT_REQUIRED_SCREEN_ADAPT_LIST.addAll(clazz);
        }

        /**
         * Returns the shared set itself, not a copy, so a caller that adds or removes entries
         * changes the list for every other reader.
         */
        public static Collection<Class<? extends Activity>> getNotRequiredScreenAdaptList() {
            return K_NOT_REQUIRED_SCREEN_ADAPT_LIST;
        }

        /**
         * Uses the same flag that isDisableBackKeyOnLoadingTip reads, despite the different
         * wording in the names. The initial value is false.
         */
        public static void setDisableBackPressedOnLoadingTip(boolean disableBackPressedOnLoadingTip) {
            K_DISABLE_BACK_PRESSED_ON_LOADING_TIP.setValue(disableBackPressedOnLoadingTip);
        }

        public static boolean isDisableBackKeyOnLoadingTip() {
            return K_DISABLE_BACK_PRESSED_ON_LOADING_TIP.getValue();
        }

        /**
         * Stored without a range check here. The initial value is 1.
         */
        public static void setBackPressedLimitCountOnLoadingTip(int backPressedLimitCountOnLoadingTip) {
            K_BACK_PRESSED_LIMIT_COUNT_ON_LOADING_TIP.setValue(backPressedLimitCountOnLoadingTip);
        }

        public static int getBackKeyLimitCountOnLoadingTip() {
            return K_BACK_PRESSED_LIMIT_COUNT_ON_LOADING_TIP.getValue();
        }

        /**
         * Starts as an empty string until a caller sets it.
         */
        public static void setAppIdentifies(String appIdentifies) {
            K_APP_IDENTIFIES.setValue(appIdentifies);
        }

        public static String getAppIdentifies() {
            return K_APP_IDENTIFIES.getValue();
        }

        /**
         * Starts as an empty string until a caller sets it.
         */
        public static void setTestWbxVersion(String testWbxVersion) {
            K_TEST_WBX_VERSION.setValue(testWbxVersion);
        }

        public static String getTestWbxVersion() {
            return K_TEST_WBX_VERSION.getValue();
        }

        /**
         * Set the Debug switch
         */
        @Description("设置是否允许Debug，默认false；DEBUG模式下允许提供更多的日志与Toast")
        public static void setDebug(boolean isDebug) {
            // Logs at error level under a fixed tag on every call, whether debug is being switched
            // on or off, and does so before the new value is stored.
            Log.e("WEBOX-DEBUG", isDebug ? "开启微包调试模式" : "关闭微包调试模式");
            K_DEBUG_DELEGATE.setValue(isDebug);
        }

        /**
         * @return true - Debug模式，false为非Debug模式，默认为非Debug模式
         */
        public static boolean isDebug() {
            // Reads false until setDebug(true) is called.
            return K_DEBUG_DELEGATE.getValue();
        }
    }

    /**
     * HTTP related parameters
     */
    public static final class Http {

        /**
         * HTTP timeout in seconds; only values greater than 10 are accepted
         */
        private static final Delegates<Long> K_TIMEOUT_SECONDS_DELEGATE = new Delegates<>(30L,
                (oldT, newT) -> newT > 10);
        /**
         * 设置DNS代理
         */
        private static final Delegates<Dns> K_DNS_DELEGATE = new Delegates<>(WbxDnsResolver.DEFAULT);

        /**
         * Get the timeout set by the upper level (milliseconds)
         */
        public static Long getDefaultTimeoutToMillis() {
            // Converts the stored seconds to milliseconds, so the initial 30 gives 30000. The
            // result is returned as a boxed Long.
            return TimeUnit.SECONDS.toMillis(Http.getTimeoutSeconds());
        }

        public static Dns getDns() {
            return K_DNS_DELEGATE.getValue();
        }

        public static void setDns(Dns dns) {
            // Null falls back to WbxDnsResolver.DEFAULT, so this setter never stores null and
            // resetting to the default is done by passing null.
            K_DNS_DELEGATE.setValue(null == dns ? WbxDnsResolver.DEFAULT : dns);
        }

        /**
         * Get the timeout set by the upper level (in seconds)
         */
        public static long getTimeoutSeconds() {
            return K_TIMEOUT_SECONDS_DELEGATE.getValue();
        }

        /**
         * Set the timeout value of HTTP request (in seconds)
         */
        public static void setTimeoutSeconds(int timeout) {
            // The int widens to long before the delegate's check, which tests newT > 10. A value
            // of 11 passes that test, while 10 and 5 fail it.
            K_TIMEOUT_SECONDS_DELEGATE.setValue((long) timeout);
        }
    }

    /**
     * Reads the instance delegate, whose initial value is PRO.
     */
    public Environment getEnvironment() {
        return K_ENVIRONMENT_DELEGATE.getValue();
    }

    /**
     * True for DEV, QA and UAT, and false only for PRO.
     */
    public boolean isTestEnvironment() {
        return getEnvironment() != Environment.PRO;
    }

    /**
     * 商户请用默认环境(Environment.PRO)，否则SDK可能无法链接服务器
     */
    @Description("商户请用默认环境(Environment.PRO)，否则SDK可能无法链接服务器")
    public void setEnvironment(Environment env) {
        // The new value goes through the delegate's two lambdas below. Its validator accepts every
        // pair, and its observer forwards a real change to the network layer.
        K_ENVIRONMENT_DELEGATE.setValue(env);
    }

    /**
     * RELEASE编译：只有PRO。其它环境编译：可切换环境并生效；
     */
    @Description("RELEASE编译：只有PRO。其它环境编译：可切换环境并生效；")
    private final Delegates<Environment> K_ENVIRONMENT_DELEGATE = new Delegates<>(Environment.PRO, (o, n) -> {
        return true;
    }, (o, n) -> {
        // Runs only on a real change to a non-null value, so setting the current environment again
        // does nothing. The network singleton then rebuilds its OIO for the new environment.
        if (o != n && null != n) {
            WbxNetworkImpl.getInstance().setEnvironment(n);
        }
    });

}
