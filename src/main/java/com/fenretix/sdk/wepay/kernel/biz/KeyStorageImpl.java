/*
 * Stores and serves the payment SDK's private key file for each wallet, the X.509 certificate for
 * each merchant, and device details used in requests. setWallet drives the flow: the wallet
 * delegate's change callback loads the key file bytes into CACHE_MAP and refreshes the trackers.
 * After that, getPfxBytes, checkPfx and fetchPfx all find the file through getPfxFileCompat for
 * the current wallet. Certificates are looked up in order in a runtime cache, a SharedPreferences
 * copy, a remote download and finally the bundled assets. The single instance is built by Helper,
 * and its preference fields need WbxContext to already hold an application context.
 */
package com.fenretix.sdk.wepay.kernel.biz;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.fenretix.crypto.EhkJNI;
import com.fenretix.permissions.PermissionSettings;
import com.fenretix.sdk.tracker.NetworkBehaviorTrackService;
import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.WbxSdkConstants;
import com.fenretix.sdk.wepay.kernel.api.ServiceManager;
import com.fenretix.sdk.wepay.kernel.biz.bo.WalletPairBO;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.kernel.storage.WbxStorageType;
import com.fenretix.sdk.wepay.kernel.storage.WbxStorageProvider;
import com.fenretix.sdk.wepay.network.WePayApi;
import com.fenretix.sdk.wepay.platform.exception.Failure;
import com.fenretix.sdk.wepay.utlis.DebugLogUtils;
import com.fenretix.sdk.wepay.utlis.FileUtils;
import com.fenretix.sdk.wepay.utlis.PLogUtil;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.extentions.StringX;
import com.fenretix.utils.function.Blocker;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.property.Delegates;
import com.fenretix.utils.property.Lazy;
import com.fenretix.utils.result.Either;
import com.android.volley.NetworkResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The constructor is private and instances come only from Helper, so all callers share one set of
 * caches, one request id and one existsOldPfxFile flag.
 */
class KeyStorageImpl implements KeyStorage {

    /**
     * Retry guard shared by createKeyFile calls: false lets the next IOException clear storage and
     * retry once, and a successful create resets it to false.
     */
    private final static AtomicBoolean mAtomicClearStorageFlag = new AtomicBoolean(false);
    /**
     * Decoded certificate bytes keyed by merchant id, filled by checkX509 and
     * getX509BytesFromAssets and emptied per merchant by clearX509Cache; being static, it survives
     * clearCache.
     */
    private final static Map<String, byte[]> PK_CACHE = new HashMap<>();
    private final SharedPreferences sp = getContext().getSharedPreferences("ENABLE_CERT", Context.MODE_PRIVATE);
    /**
     * Base64 certificate text keyed by merchant id, the persistent tier checked after PK_CACHE
     * misses.
     */
    private final SharedPreferences certSp = getContext().getSharedPreferences("WBX_MERCHANT_CERT_CACHE", Context.MODE_PRIVATE);
    /**
     * Backed by the STATUS key of the ENABLE_CERT preferences: the first lambda supplies the
     * stored value, defaulting to true, and the last writes each new value back with apply().
     */
    private final Delegates<Boolean> mEnableCertDelegate = new Delegates<Boolean>(() -> sp.getBoolean("STATUS", true),
            (old, newValue) -> Boolean.TRUE,
            (old, newValue) -> sp.edit().putBoolean("STATUS", newValue).apply());
    /**
     * The Android ID is read once on first use; it names the key file in both path layouts, so a
     * different ID after a restart resolves to a different file.
     */
    private final Lazy<String> mAndroidIdLazy = new Lazy<>(() -> Settings.Secure.getString(WbxContext.getInstance().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
    /**
     * Private key bytes keyed by the wallet pair object; loadPfxFileToBytes stores its result here
     * under the current wallet, including null when the read fails.
     */
    private final Map<WalletPairBO, byte[]> CACHE_MAP = new HashMap<>();
    /**
     * Change callback behind setWallet: it acts only for a real pair whose key file already
     * exists, and only when the pair is a different object from the old one or has no cached
     * bytes. Cached bytes just trigger a tracker refresh; otherwise fetchPfx reads the current
     * wallet's file and, on success, the bytes are cached and the trackers refreshed. A failed
     * fetch leaves nothing cached, so checkPfx() then returns FetchPrivateKeyError.
     */
    private final Delegates<WalletPairBO> mWalletIdDelegate = new Delegates<>(WalletPairBO.NULLABLE, (valueOld, valueNew) -> {
        if (null != valueNew && valueNew != WalletPairBO.NULLABLE && checkPfx(valueNew)) {
            if (valueOld != valueNew || !CACHE_MAP.containsKey(valueNew)) {
                byte[] value = CACHE_MAP.get(valueNew);
                if (null != value) {
                    refreshTrackService();
                } else {
                    fetchPfx().doIfRight(pfxBytes -> {
                        CACHE_MAP.put(valueNew, pfxBytes);
                        refreshTrackService();
                    });
                }
            }
        }
    });
    /**
     * Current request id; an empty value makes getRequestId generate a new one.
     */
    private String sRequestId = StringX.empty();
    /**
     * Last id generated by getRequestId, used to tell a generated id apart from one supplied
     * through setRequestId.
     */
    private String lastRequestId = StringX.empty();
    /**
     * Starts true so the legacy key path is probed; the first wallet found without a legacy file
     * turns it off for the rest of the instance's life, so later wallets skip the probe.
     */
    private boolean existsOldPfxFile = true;

    private KeyStorageImpl() {
    }

    public static KeyStorage getInstance() {
        return Helper.get();
    }

    // Checks the owner's setuid/execute flag in the "ls -l" output of the given file
    private boolean checkRunCommandSudo(final String param) {
        Process process = null;
        InputStreamReader isr = null;
        BufferedReader in = null;
        try {
            // The first output line starts with the mode string, e.g. "-rwsr-xr-x" has 's' at
            // index 3 and gives true, while "-rw-r--r--" has '-' and gives false.
            process = Runtime.getRuntime().exec("ls -l " + param);
            isr = new InputStreamReader(process.getInputStream());
            in = new BufferedReader(isr);
            final String svn = in.readLine();
            if (TextUtils.isEmpty(svn)) {
                return false;
            }
            if (svn.length() < 4) {
                return false;
            }
            final char c3 = svn.toCharArray()[3];
            return 's' == c3 || 'x' == c3;
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            ObjectX.autoClose(in, isr, process);
        }
        return false;
    }

    /**
     * Creates the empty key file at the resolved path if it is absent and returns that path; it
     * returns null only for the NULLABLE pair.
     */
    private File createKeyFile(@NonNull final WalletPairBO walletPairBO) {
        final File keyFileCompat = getPfxFileCompat(walletPairBO);
        if (null != keyFileCompat && !keyFileCompat.exists()) {
            try {
                keyFileCompat.createNewFile();
                mAtomicClearStorageFlag.set(false);
            } catch (IOException e) {
                // getAndSet lets only the first failure in a row clear storage and recurse. A
                // second failure logs and returns a file that does not exist, which savePfx
                // reports as CreatePrivateKeyFileError.
                final boolean atomicClearStorageFlag = mAtomicClearStorageFlag.getAndSet(true);
                if (!atomicClearStorageFlag) {
                    PLogUtil.w("Clear the storage directory and try again");
                    WbxStorageProvider.getStorage().clear();
                    return createKeyFile(walletPairBO);
                } else {
                    PLogUtil.w("", e);
                }
            }
        }
        return keyFileCompat;
    }

    /**
     * Opens "<certDir>/<merchantId>.cer" from the assets, e.g. directory "certs" and merchant "M1"
     * give "certs/M1.cer"; with no directory it is just "M1.cer". Returns null after reporting the
     * failure when the asset cannot be opened.
     */
    private InputStream decodePublicKey(final String merchantId) {
        final String cerDirectory = getCerDirectory();

        final String fileOfMerchantId = !TextUtils.isEmpty(merchantId) ? merchantId + ".cer" : StringX.empty();
        final String openFilePath = (!TextUtils.isEmpty(cerDirectory) ? cerDirectory + "/" : StringX.empty()) + fileOfMerchantId;

        AssetManager assetManager = getContext().getAssets();

        DebugLogUtils.d(String.format("DecodePublicKey >>> cerDirectory=%s, merchantId=%s, openFilePath=%s", cerDirectory, fileOfMerchantId, openFilePath));
        InputStream inputStream;
        try {
            inputStream = assetManager.open(openFilePath);
        } catch (Exception e) {
            UserBehaviorTrackService.point("", "从资产中读取商户证书失败", null, null, MapX.toMap(new Pair[]{Pair.create("throwable", e), Pair.create("merchantId", merchantId)}));
            final String msg = "从资产中读取商户证书失败, " + "商编ID -> " + merchantId;
            PLogUtil.e(msg, e);
            inputStream = null;
        }
        return inputStream;
    }

    /**
     * Resolution order is the global config value, then the two manifest meta-data keys. Missing
     * meta-data throws inside the try, and the global value, possibly empty, is returned.
     */
    private String getCerDirectory() {
        String certDir = WbxSdkConstants.GlobalConfig.getCertificateDirectory();
        try {
            final ApplicationInfo applicationInfo = getContext()
                    .getPackageManager()
                    .getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            // 优先从全局变量中获取证书目录
            if (TextUtils.isEmpty(certDir)) {
                certDir = applicationInfo.metaData.getString("com.fenretix:android-webox:cert-dir");
            }
            if (TextUtils.isEmpty(certDir)) {
                certDir = applicationInfo.metaData.getString("certificateDirectory");
            }

        } catch (Exception e) {
            UserBehaviorTrackService.point("", "商编证书获取失败", null, null, MapX.toMap(new Pair[]{Pair.create("throwable", e)}));
            PLogUtil.w(e.getMessage());
        }
        return certDir;
    }

    private Context getContext() {
        return WbxContext.getInstance().getApplicationContext();
    }

    @Override
    public Either<Failure, File> checkPfx() {
        // Succeeds only when the file exists and its bytes are already in CACHE_MAP; an existing
        // file that was never loaded still yields FetchPrivateKeyError.
        final File pfxFileCompat = getPfxFileCompat(mWalletIdDelegate.getValue());
        final boolean hasPfx = null != pfxFileCompat && pfxFileCompat.exists() && getPfxBytes() != null;
        return hasPfx ? new Either.Right<>(pfxFileCompat) : new Either.Left<>(new Failure.FetchPrivateKeyError());
    }

    @Override
    public boolean checkPfx(@NonNull final WalletPairBO walletPairBO) {
        WalletPairBO temp = walletPairBO;

        final File pfxFileCompat = getPfxFileCompat(temp);
        return null != pfxFileCompat && pfxFileCompat.exists();
    }

    @Override
    public void checkX509(WalletPairBO walletPair, Blocker successCB, Blocker errorCB) {

        final String merchantId = walletPair.getMerchantId();
        final byte[] x509bytes = PK_CACHE.get(merchantId);
        if (null != x509bytes && x509bytes.length > 0) {
            DebugLogUtils.d("WBX-CERT", String.format("Success. Get the merchant-cert[%s] from the runtime cache", merchantId), null);
            ObjectX.safeRun(successCB, Blocker::block);
            return;
        }
        final String b64Cert = certSp.getString(merchantId, null);
        if (!TextUtils.isEmpty(b64Cert)) {
            byte[] certBytes = new byte[0];
            try {
                certBytes = Base64.decode(b64Cert, Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null != certBytes && certBytes.length > 0) {
                DebugLogUtils.d("WBX-CERT", String.format("Success. Get the merchant-cert[%s] from the local storage", merchantId), null);
                PK_CACHE.put(merchantId, certBytes);
                ObjectX.safeRun(successCB, Blocker::block);
                return;
            }
        }

        // Fallback to the certificate bundled in the assets when the download fails
        Consumer<Consumer<String>> checkThenDownload = callBack -> {
            // The callBack receives the text to report: empty when the assets hold no certificate,
            // or the exception message when encoding or saving fails. On success the asset copy is
            // also saved to certSp, so the next call finds it in local storage.
            final byte[] assetsBytes = getX509BytesFromAssets();
            if (null == assetsBytes || assetsBytes.length == 0) {
                callBack.accept("");
                ObjectX.safeRun(errorCB, Blocker::block);
            } else {
                try {
                    final String newB64Cert = Base64.encodeToString(assetsBytes, Base64.DEFAULT);
                    certSp.edit().putString(merchantId, newB64Cert).apply();
                    ObjectX.safeRun(successCB, Blocker::block);
                } catch (Exception ex) {
                    if (null != callBack) {
                        callBack.accept(!TextUtils.isEmpty(ex.getMessage()) ? ex.getMessage() : ex.getLocalizedMessage());
                    }
                    ObjectX.safeRun(errorCB, Blocker::block);
                }
            }
        };

        new WePayApi(getClass()).downloadPlatformCer(merchantId, data -> {

            Consumer<String> reportDownloadCerError;

            // A null or empty body, or one containing "error" or "ERROR", counts as a failed
            // download and goes straight to the asset fallback.
            if (data == null || data.length() == 0 || data.contains("error") || data.contains("ERROR")) {
                DebugLogUtils.w("WBX-CERT", String.format("Failed. Download the merchant-cert[%s] from the remote server, data=%s", merchantId, data), null);

                reportDownloadCerError = error -> UserBehaviorTrackService.point(
                        "WBX-CERT",
                        "下载商户证书出现错误",
                        MapX.toMap(new Pair[]{Pair.create("merchantId", merchantId)}),
                        null,
                        MapX.toMap(new Pair[]{Pair.create("b64Cert", data), Pair.create("error", error)})
                );

                checkThenDownload.accept(reportDownloadCerError);
                return;
            }
            try {
                // Malformed Base64 makes decode throw, which the catch below routes to the asset
                // fallback with the exception text attached to the report.
                final byte[] certBytes = Base64.decode(data, Base64.DEFAULT);

                if (null != certBytes && certBytes.length > 0) {
                    // The original Base64 text is persisted so later runs hit the certSp tier
                    // without a download.
                    certSp.edit().putString(merchantId, data).apply();
                    PK_CACHE.put(merchantId, certBytes);
                    DebugLogUtils.d("WBX-CERT", String.format("Success. Download the merchant-cert[%s] from the remote server and successfully decoded", merchantId), null);
                    ObjectX.safeRun(successCB, Blocker::block);
                    return;
                }

                DebugLogUtils.w("WBX-CERT", String.format("Failed. Download the merchant-cert[%s] from the remote server, decoded: 'len == 0' ", merchantId), null);
                reportDownloadCerError = error -> UserBehaviorTrackService.point("WBX-CERT", "下载商户证书出现B64解码empty错误", MapX.toMap(new Pair[]{Pair.create("merchantId", merchantId)}), null, MapX.toMap(new Pair[]{Pair.create("b64Cert", data), Pair.create("errMsg", error)}));

                checkThenDownload.accept(reportDownloadCerError);
            } catch (Exception e) {
                final String exc = !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.getLocalizedMessage();
                DebugLogUtils.w("WBX-CERT", String.format("Failed. Download the merchant-cert[%s] from the remote server unable decoded", merchantId), e);


                reportDownloadCerError = error -> UserBehaviorTrackService.point(
                        "WBX-CERT",
                        "下载商户证书出现B64解码异常错误",
                        MapX.toMap(new Pair[]{Pair.create("merchantId", merchantId)}),
                        null,
                        MapX.toMap(new Pair[]{Pair.create("b64Cert", data), Pair.create("errMsg", exc), Pair.create("errMsg2", error)})
                );

                checkThenDownload.accept(reportDownloadCerError);
            }

        }, (error) -> {
            DebugLogUtils.w("WBX-CERT", String.format("Failed. Download the merchant-cert[%s] from the remote server", merchantId), error);

            final NetworkResponse networkResponse = error.networkResponse;
            // -1 marks errors with no HTTP response, such as timeouts or no connection.
            final int statusCode = null != networkResponse ? networkResponse.statusCode : -1;

            final String errMsg = !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.getLocalizedMessage();

            checkThenDownload.accept(exc -> UserBehaviorTrackService.point("WBX-CERT", "从服务器下载商户证书失败", MapX.toMap(new Pair[]{Pair.create("merchantId", merchantId)}), null, MapX.toMap(new Pair[]{Pair.create("statusCode", statusCode), Pair.create("errMsg", errMsg), Pair.create("errMsg2", exc)})));
        });
    }

    @Override
    public void clearCache() {
        // Order matters: the cache entry is removed while the delegate still holds the old wallet,
        // before it is reset to NULLABLE.
        sRequestId = StringX.empty();
        CACHE_MAP.remove(mWalletIdDelegate.getValue());
        mWalletIdDelegate.setValue(WalletPairBO.NULLABLE);
    }

    @Override
    public void clearX509Cache() {
        // Drops both the runtime and the persisted certificate for the current merchant, so the
        // next checkX509 downloads it again.
        final String merchantId = mWalletIdDelegate.getValue().getMerchantId();
        UserBehaviorTrackService.point("CLEAR-X509-CACHE", "清除商户证书", MapX.toMap(new Pair[]{Pair.create("merchantId", merchantId)}));
        PK_CACHE.remove(merchantId);
        certSp.edit().remove(merchantId).apply();
    }

    @Override
    public Map<String, Object> deleteCer(@NonNull final WalletPairBO walletPairBO) {
        // Reference comparison: the cached bytes are dropped only when this exact object is the
        // current wallet.
        if (mWalletIdDelegate.getValue() == walletPairBO) {
            CACHE_MAP.remove(mWalletIdDelegate.getValue());
        }

        final File cerFile = getPfxFileCompat(walletPairBO);
        // Array elements are evaluated in order, so delResult comes from the delete and existCer
        // then shows whether the file is still there; cerFile holds the parent directory path, or
        // "" when no path resolves.
        return MapX.toMap(new Pair[]{
                Pair.create("delResult", null != cerFile && cerFile.delete()),
                Pair.create("cerFile", null != cerFile ? cerFile.getParent() : ""),
                Pair.create("existCer", null != cerFile && cerFile.exists())
        });
    }

    @Override
    public boolean enableCert() {
        return mEnableCertDelegate.getValue();
    }

    @Override
    public Either<Failure, byte[]> fetchPfx() {
        // Reads the current wallet's key file from disk, which also caches it. A missing file or a
        // NULLABLE wallet yields SavePrivateKeyPathError, and a failed read yields
        // FetchPrivateKeyError.
        final File pfxFileCompat = getPfxFileCompat(mWalletIdDelegate.getValue());
        if (null != pfxFileCompat && pfxFileCompat.exists()) {
            byte[] pfxBytes = loadPfxFileToBytes(pfxFileCompat);
            if (null != pfxBytes) {
                return new Either.Right<>(pfxBytes);
            } else {
                return new Either.Left<>(new Failure.FetchPrivateKeyError());
            }
        } else {
            return new Either.Left<>(new Failure.SavePrivateKeyPathError());
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public String getDeviceName() {
        // Tries the system Bluetooth name setting first, then the adapter name, then Build.MODEL,
        // and finally "UNKNOWN".
        String deviceName = Settings.System.getString(getContext().getContentResolver(), "bluetooth_name");
        boolean shouldGetBluetoothName = false;
        // From API level 31 the adapter name needs the BLUETOOTH_CONNECT permission, so the
        // adapter is queried only when it is granted.
        if (Build.VERSION.SDK_INT < 31) {
            shouldGetBluetoothName = true;
        } else {
            final List<String> permissions = Collections.singletonList(Manifest.permission.BLUETOOTH_CONNECT);
            shouldGetBluetoothName = PermissionSettings.INSTANCE.checkPermission(getContext(), permissions);
        }
        // 获取 Bluetooth 或者 Android 设备名称
        if (shouldGetBluetoothName && TextUtils.isEmpty(deviceName)) {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (null != bluetoothAdapter) {
                deviceName = bluetoothAdapter.getName();
            }
        }
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = android.os.Build.MODEL;
        }
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = "UNKNOWN";
            return deviceName;
        }
        // The loop stops at the first non-space character, so hasSpace stays true only for a name
        // made entirely of spaces: "   " becomes "UNKNOWN", while " Pixel" is kept as is.
        boolean hasSpace = false;
        final char[] body = deviceName.toCharArray();
        for (final char sp : body) {
            hasSpace = ' ' == sp;
            if (!hasSpace) {
                break;
            }
        }
        if (hasSpace) {
            deviceName = "UNKNOWN";
        }
        return deviceName;
    }

    @Override
    public String getDeviceNumber() {
        // Lazily read Android ID, the same value used to name the key files.
        return mAndroidIdLazy.getValue();
    }

    @Override
    public String getOSVersion() {
        // Produces e.g. "android-33" for API level 33.
        return "android-" + Build.VERSION.SDK_INT;
    }

    @Override
    public byte[] getPfxBytes() {
        // Returns only bytes already loaded into CACHE_MAP; it never reads the disk.
        return CACHE_MAP.get(mWalletIdDelegate.getValue());
    }

    @Override
    public String getRequestId() {
        // An id is regenerated when empty or when it equals the last generated one, so
        // back-to-back calls each get a new id. An id from setRequestId, e.g. "A" with last
        // generated "X", keeps being returned until clearCache or a new set.
        if (TextUtils.isEmpty(sRequestId) || lastRequestId.equals(sRequestId)) {
            sRequestId = CommonUtils.generateUniqueId();
            lastRequestId = sRequestId;
        }
        return sRequestId;
    }

    @Override
    public String getVersion() {
        String sdkVesion = ServiceManager.getBizApi().getSdkVersion();
        Context context = getContext();
        String pIVersion = "";
        try {

            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(
                            context.getPackageName(),
                            PackageManager.GET_META_DATA
                    );
            pIVersion = appInfo.metaData.getString("com.payeasenet.sdk.integrations.VERSION_NAME", StringX.empty());
            if (!TextUtils.isEmpty(pIVersion)) {
                pIVersion = "/a-i-c-" + pIVersion;
            }
        } catch (Exception e) {
            PLogUtil.w(e.getMessage());
        }

        // The test version overrides the SDK version only in the DEV and QA environments.
        final String testWbxVersion = WbxSdkConstants.GlobalConfig.getTestWbxVersion();
        if (null != testWbxVersion && !TextUtils.isEmpty(testWbxVersion)) {
            if (WbxSdkConstants.Environment.DEV == WbxSdkConstants.INSTANCE.getEnvironment()
                    || WbxSdkConstants.Environment.QA == WbxSdkConstants.INSTANCE.getEnvironment()) {
                sdkVesion = testWbxVersion;
            }
        }

        return String.format(Locale.CHINA, "a-p-%s-%s%s", "c", sdkVesion, pIVersion);
    }

    @Override
    public WalletPairBO getWallet() {
        return mWalletIdDelegate.getValue();
    }

    @Override
    public byte[] getX509() {
        return getX509BytesFromAssets();
    }

    @Override
    public boolean isRoot() {
        File file = new File("/system/bin/su");
        String property;
        if (file.exists()) {
            property = "/system/bin/su";
            return checkRunCommandSudo(property);
        } else {
            file = new File("/system/xbin/su");
            if (file.exists()) {
                property = "/system/xbin/su";
                return checkRunCommandSudo(property);
            }
            return false;
        }
    }

    /**
     * Resolves the same ".keyStore/<merchant>/<wallet>/<androidId>" layout as getPfxFileCompat,
     * each part passed through EhkJNI.hmac, but under internal storage, and creates the
     * directories. Here the legacy probe only updates existsOldPfxFile.
     */
    private File getNewPfxFile(@NonNull final WalletPairBO walletPairBO) {
        if (walletPairBO == WalletPairBO.NULLABLE) {
            return null;
        }
        if (existsOldPfxFile) {
            final File oldPfxFile = getOldPfxFile(walletPairBO);
            if (null == oldPfxFile) {
                existsOldPfxFile = false;
            }
        }

        final String merchantId = EhkJNI.hmac(walletPairBO.getMerchantId());
        final String walletId = EhkJNI.hmac(walletPairBO.getWalletId());
        final String pkPathName = ".keyStore/" + merchantId + "/" + walletId;
        final File internalStorageParentFile = WbxStorageProvider.getStorage().getInternalStorageParentFile(WbxStorageType.DIRECTORY_DOCUMENTS);
        final File newPfxFile = new File(internalStorageParentFile, pkPathName);
        newPfxFile.mkdirs();
        final File file = new File(newPfxFile, EhkJNI.hmac(mAndroidIdLazy.getValue()));
        DebugLogUtils.d("PrivateKey Internal File: " + file);
        return file;
    }

    /**
     * Legacy layout: fixed-prefix merchant and wallet parts are joined with no separator, and the
     * file name is derived from the Android ID. Returns null unless both the directory and the
     * file exist.
     */
    private File getOldPfxFile(@NonNull final WalletPairBO walletPairBO) {
        if (walletPairBO == WalletPairBO.NULLABLE) {
            return null;
        }
        final String merchantId = EhkJNI.hmac("pay_sdk");
        final String walletId = EhkJNI.hmac(String.format("wallet_%s_sdk", walletPairBO.getWalletId()));
        final String pkPathName = ".keyStore/" + merchantId + walletId;
        final File pkPathNameFile = new File(WbxStorageProvider.getStorage().getStorageParentFileCompat(WbxStorageType.DIRECTORY_DOCUMENTS), pkPathName);
        if (!pkPathNameFile.exists()) {
            return null;
        }
        final File pkPathFile = new File(pkPathNameFile, EhkJNI.hmac(String.format("5upay_%ssdk", mAndroidIdLazy.getValue())));
        if (!pkPathFile.exists()) {
            return null;
        }
        DebugLogUtils.d("Old PrivateKey File: " + pkPathFile);
        return pkPathFile;
    }

    /**
     * Returns the legacy file while it exists; otherwise it switches the legacy probe off and
     * builds the compat-storage path, creating its directories. Returns null only for NULLABLE.
     */
    private File getPfxFileCompat(@NonNull final WalletPairBO walletPairBO) {
        if (walletPairBO == WalletPairBO.NULLABLE) {
            return null;
        }
        if (existsOldPfxFile) {
            final File oldPfxFile = getOldPfxFile(walletPairBO);
            if (null != oldPfxFile) {
                return oldPfxFile;
            } else {
                existsOldPfxFile = false;
            }
        }

        final String merchantId = EhkJNI.hmac(walletPairBO.getMerchantId());
        final String walletId = EhkJNI.hmac(walletPairBO.getWalletId());
        final String pkPathName = ".keyStore/" + merchantId + "/" + walletId;
        final File compatDownloadDir = new File(WbxStorageProvider.getStorage().getStorageParentFileCompat(WbxStorageType.DIRECTORY_DOCUMENTS), pkPathName);
        compatDownloadDir.mkdirs();

        final File file = new File(compatDownloadDir, EhkJNI.hmac(mAndroidIdLazy.getValue()));
        DebugLogUtils.d("PrivateKey Compat File: " + file);
        return file;
    }

    /**
     * Serves the current wallet's merchant certificate from PK_CACHE, or reads it from the assets
     * and caches it. A null stream from decodePublicKey makes available() throw, which the catch
     * turns into a null return.
     */
    private byte[] getX509BytesFromAssets() {

        final String merchantId = getWallet().getMerchantId();

        final byte[] val = PK_CACHE.get(merchantId);
        if (val != null) {
            return val;
        }

        InputStream ins = null;
        byte[] bytes = null;
        try {
            ins = decodePublicKey(merchantId);
            // Sizes the buffer from available() and reads once, relying on asset streams reporting
            // their full length.
            bytes = new byte[ins.available()];
            ins.read(bytes);
            DebugLogUtils.d("WBX-CERT", String.format("Success. Get the merchant-cert[%s] from the Assets Folder", merchantId), null);
            PK_CACHE.put(merchantId, bytes);
            return bytes;
        } catch (Exception e) {
            DebugLogUtils.e("WBX-CERT", String.format("Failure. Get the merchant-cert[%s] from the Assets Folder", merchantId), e);
            final String msg = "从资产中提取商户证书失败, " + "商编ID -> " + merchantId;
            PLogUtil.e(msg, e);
            return bytes;
        } finally {
            ObjectX.autoClose(ins);
        }
    }

    /**
     * Reads the whole file in one read into a buffer sized by its length, and returns null on
     * IOException.
     */
    private byte[] loadPfxFileToBytes(File file) {
        byte[] certBytes = null;
        FileInputStream fis = null;
        try {
            certBytes = new byte[(int) file.length()];
            fis = new FileInputStream(file);
            fis.read(certBytes);
        } catch (IOException e) {
            certBytes = null;
            e.printStackTrace();
        } finally {
            ObjectX.autoClose(fis);
        }
        // The result is cached under the current wallet regardless of which file was read, so
        // callers pass that wallet's file.
        CACHE_MAP.put(mWalletIdDelegate.getValue(), certBytes);
        return certBytes;
    }

    /**
     * Reloads the tracker configurations after a wallet's key becomes available.
     */
    private void refreshTrackService() {
        UserBehaviorTrackService.refreshConfigOfTracker();
        NetworkBehaviorTrackService.refreshConfigOfTracker();
    }

    @Override
    public void setEnableCert(final boolean enable) {
        mEnableCertDelegate.setValue(enable);
    }

    @Override
    public void setRequestId(final String requestId) {
        sRequestId = requestId;
    }

    @Override
    public void setWallet(final WalletPairBO walletPair) {
        mWalletIdDelegate.setValue(walletPair);
    }

    @Override
    public Either<Failure, Void> savePfx(String privateKey) {
        // Locking on the class serializes concurrent saves, so the file creation, storage-clearing
        // retry and write do not interleave.
        synchronized (KeyStorageImpl.class) {
            try {
                final File keyFile = createKeyFile(mWalletIdDelegate.getValue());
                if (null != keyFile && keyFile.exists()) {
                    final File file = FileUtils.saveFile(keyFile.getPath(), Base64.decode(privateKey, Base64.DEFAULT));
                    if (null != file && file.exists()) {
                        final byte[] pfxBytes = loadPfxFileToBytes(keyFile);
                        CACHE_MAP.put(mWalletIdDelegate.getValue(), pfxBytes);
                        // The internal copy is written only after a successful readback, and only
                        // when the primary file lies outside internal storage.
                        if (null != pfxBytes && !WbxStorageProvider.getStorage().isInternalStorageParentFile(keyFile)) {
                            final File newPfxFile = getNewPfxFile(mWalletIdDelegate.getValue());
                            if (null != newPfxFile) {
                                final byte[] bytes = Base64.decode(privateKey, Base64.DEFAULT);
                                FileUtils.saveFile(newPfxFile.getPath(), bytes);
                            }
                        }
                        if (null != pfxBytes) {
                            return new Either.Right<>(null);
                        } else {
                            return new Either.Left<>(new Failure.FetchPrivateKeyError());
                        }
                    }
                    return new Either.Left<>(new Failure.SavePrivateKeyPathError());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new Either.Left<>(new Failure.CreatePrivateKeyFileError());
        }
    }

    /**
     * Holder class: INSTANCE is created when Helper is first initialized, on the first get() call,
     * and Java class initialization makes that happen once.
     */
    public final static class Helper {

        private final static KeyStorage INSTANCE = new KeyStorageImpl();

        private Helper() {
        }

        public static KeyStorage get() {
            return INSTANCE;
        }

    }


}
