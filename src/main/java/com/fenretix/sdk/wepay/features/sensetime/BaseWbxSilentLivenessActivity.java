/*
 * Runs a silent face-liveness capture screen on top of a camera decoration activity and turns its
 * outcome into an activity result code and extras. When the EXTRA_KEY_ENABLE_LIMIT extra is true,
 * startSenseCameraPreview first checks the wallet id against the backend through
 * WePayApi.sensetimeLimit and opens the preview only on a SUCCESS status; otherwise the preview
 * opens at once. Face-status callbacks update the note text and notice image that the subclass
 * supplies. Both the success and failure callbacks first send a SensetimeReportBO through
 * report(), and only after that request returns, whether it succeeds or fails, do they set the
 * result and finish. On success the first verified frame is mirrored and saved as a JPEG on one
 * HandlerThread, while a second thread waits for the save and sets the result; the two extras
 * survive recreation through onSaveInstanceState and onCreate.
 */
package com.fenretix.sdk.wepay.features.sensetime;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bo.SensetimeReportBO;
import com.fenretix.sdk.wepay.domain.bo.SingleWalletIdBO;
import com.fenretix.sdk.wepay.network.WePayApi;
import com.fenretix.sdk.wepay.utlis.DebugLogUtils;
import com.fenretix.sdk.wepay.widget.LoadingTip;
import com.fenretix.sensetime260.BaseSensetimeDecorationActivity;
import com.fenretix.sensetime260.camera.SenseCamera;
import com.fenretix.ocr.utils.ImageUtils;
import com.fenretix.utils.extentions.AndroidX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Blocker;
import com.fenretix.utils.property.Lazy;
import com.sensetime.senseid.sdk.liveness.silent.CloudInfo;
import com.sensetime.senseid.sdk.liveness.silent.FaceOcclusion;
import com.sensetime.senseid.sdk.liveness.silent.LivenessResult;
import com.sensetime.senseid.sdk.liveness.silent.SignedObject;
import com.sensetime.senseid.sdk.liveness.silent.VerifiedFrame;
import com.sensetime.senseid.sdk.liveness.silent.common.type.ResultCode;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;

/**
 * 静默活体人脸检测Activity
 */
public abstract class BaseWbxSilentLivenessActivity extends BaseSensetimeDecorationActivity {

    public static final String SENSETIME_FILE_FORMAT = "jpg";

    /**
     * Boolean extra, default false. When true, the preview is gated by the limit request, and
     * report() marks its payload type through SensetimeReportBO.boolToType.
     */
    public static final String EXTRA_KEY_ENABLE_LIMIT = "EXTRA_KEY_ENABLE_LIMIT";
    /**
     * Wallet id sent to the limit request. It is required only when EXTRA_KEY_ENABLE_LIMIT is
     * true; if it is empty then, the screen finishes with result Integer.MAX_VALUE.
     */
    public static final String EXTRA_KEY_WALLET_ID = "EXTRA_KEY_WALLET_ID";

    /**
     * Both handler/thread pairs are created only in onSensetimeSuccess. The task pair writes the
     * JPEG, and the loader pair waits for that write and sets the result. The fields are volatile
     * because the background loader and onDestroy can reach disposeHandler from different threads.
     */
    private volatile Handler loaderHandler;
    private volatile HandlerThread loaderHandlerThread;
    private volatile Handler taskHandler;
    private volatile HandlerThread taskHandlerThread;

    /**
     * Tears down both pairs: it drops pending messages, quits each looper and thread, and nulls
     * the fields. Each step has its own try, so a failure in one step still lets the later ones
     * run. It is called before new threads are created and again in onDestroy.
     */
    private synchronized void disposeHandler() {
        try {
            if (loaderHandler != null) {
                loaderHandler.removeCallbacksAndMessages(null);
                loaderHandler.getLooper().quitSafely();
                loaderHandler = null;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        try {
            if (loaderHandlerThread != null) {
                loaderHandlerThread.quitSafely();
                loaderHandlerThread = null;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        try {
            if (taskHandler != null) {
                taskHandler.removeCallbacksAndMessages(null);
                taskHandler.getLooper().quitSafely();
                taskHandler = null;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        try {
            if (taskHandlerThread != null) {
                taskHandlerThread.quitSafely();
                taskHandlerThread = null;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * The API client is built on the first getValue() call, from the limit check or from report(),
     * and onDestroy disposes it.
     */
    private final Lazy<WePayApi> mApiLazy = new Lazy<>(() -> {
        return new WePayApi(BaseWbxSilentLivenessActivity.this);
    });

    /**
     * Supplied by the subclass and written by onSensetimeFaceStatusChanged through
     * ObjectX.safeRun.
     */
    public abstract TextView getNoteTextView();

    public abstract ImageView getNoticeImage();

    /**
     * Never returns null. A missing intent is replaced by an empty one and stored, so every
     * getIntent().getXxxExtra/putExtra call in this class can skip null checks.
     */
    @Override
    public Intent getIntent() {
        Intent intent = super.getIntent();
        if (intent == null) {
            setIntent(intent = new Intent());
        }
        return intent;
    }

    @Override
    public SenseCamera.Builder getSenseCameraBuilder() {
        // Asks for a 640x480 preview with facing value 1.
        return new SenseCamera.Builder(this)
                .setFacing(1)
                .setRequestedPreviewSize(640, 480);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super so that the caller sees RESULT_CANCELED when back closes
        // the screen.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onCheckPermissionFailure() {
        // A permission failure ends the screen with result code 2 and no data.
        setResult(2);
        DebugLogUtils.e("WEBOX", "人像认证需要开启相关权限", null);
        finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copies the saved extras back into the intent, so later reads of getIntent() see the same
        // values after recreation. A missing limit flag becomes false and a missing wallet id
        // becomes null.
        if (savedInstanceState != null) {
            getIntent().putExtra(
                    EXTRA_KEY_ENABLE_LIMIT,
                    savedInstanceState.getBoolean(EXTRA_KEY_ENABLE_LIMIT, false)
            );
            getIntent().putExtra(
                    EXTRA_KEY_WALLET_ID,
                    savedInstanceState.getString(EXTRA_KEY_WALLET_ID)
            );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides any loading tip that is still showing, since the limit and report callbacks may
        // never run once the activity is gone.
        LoadingTip.getInstance().hide(BaseWbxSilentLivenessActivity.this);
        if (!mApiLazy.isDispose()) {
            mApiLazy.dispose();
        }
        // Stops any image threads still running. If the loader has not finished yet, its result
        // may never be set.
        disposeHandler();
    }

    @Override
    public void onOpenFailure(Exception e) {
        final Intent data = new Intent();
        // Camera open failure uses result 3, with a CAUSE text taken from
        // resultCodeToStringRes(3), and is shown to the user as a toast.
        data.putExtra("CAUSE", getString(SensetimeUtils.resultCodeToStringRes(3)));
        setResult(3, data);
        DebugLogUtils.e("WEBOX", "人像认证需相机初始化错误", null);
        AndroidX.showToast(this, R.string.wbx_sdk_error_camera_init_fail);
        // Finishes only when the screen is not already finishing, so the call is not repeated.
        if (!isFinishing()) finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the same two extras that onCreate restores, with the same defaults.
        outState.putBoolean(
                EXTRA_KEY_ENABLE_LIMIT,
                getIntent().getBooleanExtra(EXTRA_KEY_ENABLE_LIMIT, false)
        );
        outState.putString(
                EXTRA_KEY_WALLET_ID,
                getIntent().getStringExtra(EXTRA_KEY_WALLET_ID)
        );
        super.onSaveInstanceState(outState);
    }

    /**
     * 状态描述
     *
     * @param state            人脸检测状态
     * @param occlusionResult  遮挡检测结果
     * @param distanceStatus   人脸尺寸检测状态
     * @param faceBoundsStatus 人脸是否越界检测状态
     */
    @Override
    public void onSensetimeFaceStatusChanged(
            int state, FaceOcclusion occlusionResult, int distanceStatus, int faceBoundsStatus) {
        TextView note = getNoteTextView();
        ImageView notice = getNoticeImage();
        // Priority order: state 1 shows tracking-missed. Any other state then checks, in order,
        // distanceStatus -1 (too close), state 2 (out of bound), occlusion, distanceStatus 1 (too
        // far), and finally a generic detecting prompt. For example, state 2 with distanceStatus
        // -1 shows the too-close text, not out-of-bound.
        switch (state) {
            case 1:
                ObjectX.safeRun(note, (noteTxtView) -> {
                    noteTxtView.setText(R.string.wbx_sdk_common_tracking_missed);
                });
                ObjectX.safeRun(notice, (noticeImgView) -> {
                    noticeImgView.setImageResource(R.drawable.wbx_sdk_common_ic_notice_silent);
                });
                break;
            default: {
                // 补充人脸过近
                if (distanceStatus == -1) {
                    ObjectX.safeRun(note, (noteTxtView) -> {
                        noteTxtView.setText(R.string.wbx_sdk_common_face_too_close);
                    });
                    ObjectX.safeRun(notice, (noticeImgView) -> {
                        noticeImgView.setImageResource(R.drawable.wbx_sdk_common_ic_closeto_silent);
                    });
                }
                else if (state == 2) {
                    ObjectX.safeRun(note, (noteTxtView) -> {
                        noteTxtView.setText(R.string.wbx_sdk_common_tracking_out_of_bound);
                    });
                    ObjectX.safeRun(notice, (noticeImgView) -> {
                        noticeImgView.setImageResource(R.drawable.wbx_sdk_common_ic_notice_silent);
                    });
                }
                // 补充人脸遮挡错误
                else if (occlusionResult.isOcclusion()) {
                    // Joins the covered parts whose status is 2 with "、". The flag records whether
                    // a part has already been appended, so the separator only goes between items.
                    // For example, eye and mouth at 2 give "<eye>、<mouth>". If isOcclusion() is
                    // true but no part is at 2, an empty string is placed into the covered format.
                    final StringBuilder builder = new StringBuilder();
                    boolean flag = false;
                    if (occlusionResult.getBrowOcclusionStatus() == 2) {
                        builder.append(getString(R.string.wbx_sdk_common_tracking_covered_brow));
                        flag = true;
                    }
                    if (occlusionResult.getEyeOcclusionStatus() == 2) {
                        builder.append(flag ? "、" : "")
                                .append(getString(R.string.wbx_sdk_common_tracking_covered_eye));
                        flag = true;
                    }
                    if (occlusionResult.getNoseOcclusionStatus() == 2) {
                        builder.append(flag ? "、" : "")
                                .append(getString(R.string.wbx_sdk_common_tracking_covered_nose));
                        flag = true;
                    }
                    if (occlusionResult.getMouthOcclusionStatus() == 2) {
                        builder.append(flag ? "、" : "")
                                .append(getString(R.string.wbx_sdk_common_tracking_covered_mouth));
                    }
                    final String result = builder.toString();
                    ObjectX.safeRun(note, (noteTxtView) -> {
                        noteTxtView.setText(getString(R.string.wbx_sdk_common_tracking_covered, result));
                    });
                    ObjectX.safeRun(notice, (noticeImgView) -> {
                        noticeImgView.setImageResource(R.drawable.wbx_sdk_common_ic_notice_silent);
                    });
                }
                // 补充人脸过远的实现
                else if (distanceStatus == 1) {
                    ObjectX.safeRun(note, (noteTxtView) -> {
                        noteTxtView.setText(R.string.wbx_sdk_common_face_too_far);
                    });
                    ObjectX.safeRun(notice, (noticeImgView) -> {
                        noticeImgView.setImageResource(R.drawable.wbx_sdk_common_ic_faraway_silent);
                    });
                }
                // 其他
                else {
                    ObjectX.safeRun(note, (noteTxtView) -> {
                        noteTxtView.setText(R.string.wbx_sdk_common_detecting);
                    });
                    ObjectX.safeRun(notice, (noticeImgView) -> {
                        noticeImgView.setImageResource(R.drawable.wbx_sdk_common_ic_detection_silent);
                    });
                }
            }
        }
    }

    /**
     * 服务流程回调-静默活体开始云端检测回调
     */
    @Override
    public void onSensetimeOnlineCheckBegin() {
    }

    @Override
    public void onSensetimeFailure(LivenessResult result, CloudInfo cloudInfo) {
        // cloudInfo may be null, in which case the report fields fall back to "", "0", "0" and
        // "0.0" (String.valueOf(0d)).
        final String requestId = (cloudInfo != null) ? cloudInfo.getRequestId() : "";
        final String statusCode = String.valueOf((cloudInfo != null) ? cloudInfo.getStatusCode() : 0);
        final String cloudCode = String.valueOf((cloudInfo != null) ? cloudInfo.getCloudCode() : 0);
        final String livenessScore = String.valueOf((cloudInfo != null) ? cloudInfo.getLivenessScore() : 0d);
        final String detailErrorMessage = result.getDetailErrorMessage();
        final ResultCode resultCode = result.getResultCode();
        // Tracks the raw failure fields before any mapping, so the event holds the SDK values and
        // not the localized cause.
        UserBehaviorTrackService.point(
                "SENSETIME-FAILURE",
                "活体认证失败",
                MapX.toMap(new Pair[]{new Pair<>("resultCode", resultCode), new Pair<>("cloudCode", cloudCode),
                        new Pair<>("livenessScore", livenessScore), new Pair<>("requestId", requestId),
                        new Pair<>("detailErrorMessage", detailErrorMessage), new Pair<>("statusCode", statusCode)})
        );
        // Maps the SDK ResultCode to this screen's int result code and then to a string resource.
        // A resId of 0 means that no message is mapped.
        final int resultCodeInt = SensetimeUtils.convertResultCode(resultCode);
        final int resId = SensetimeUtils.resultCodeToStringRes(resultCodeInt);
        DebugLogUtils.e("WEBOX",
                String.format(
                        Locale.CHINA,
                        "活体人像认证失败, resultCodeName=%s requestId=%s, cause=%s, detailErrorMessage=%s",
                        (resultCode != null) ? resultCode.name() : "",
                        (cloudInfo != null) ? cloudInfo.getRequestId() : "",
                        (resId != 0) ? this.getString(resId) : new StringBuilder("errorCode:").append(resultCode.name()).toString(),
                        detailErrorMessage
                ),
                null
        );
        // How the cause is built. When the mapped code is Integer.MAX_VALUE, it is the mapped text
        // followed by a space and the enum name, or "errorCode:NAME" if there is no text.
        // Otherwise it is the mapped text alone, or "errorCode:NAME detailErrorMessage" if there
        // is no text.
        final String cause;
        if (resultCodeInt == Integer.MAX_VALUE) {
            if (resId != 0) {
                cause = String.format(
                        Locale.CHINA,
                        "%s %s",
                        this.getString(resId),
                        (resultCode != null) ? resultCode.name() : ""
                );
            } else {
                cause = new StringBuilder("errorCode:").append(resultCode.name()).toString();
            }
        } else {
            if (resId != 0) {
                cause = this.getString(resId);
            } else {
                cause = new StringBuilder("errorCode:").append(resultCode.name()).append(" ").append(detailErrorMessage).toString();
            }
        }
        // A null resultCode is reported as "UNKNOWN". The type field is added later in report().
        final SensetimeReportBO boNoType = new SensetimeReportBO(
                requestId,
                statusCode,
                cloudCode,
                livenessScore,
                (resultCode != null) ? resultCode.name() : "UNKNOWN",
                detailErrorMessage
        );
        // The result is set and the screen finished only inside the report callback. That callback
        // runs after both server success and request failure, so the screen stays open behind the
        // loading tip until the report returns.
        report(
                boNoType,
                () -> {
                    setResult(resultCodeInt, new Intent().putExtra("CAUSE", cause));
                    finish();
                }
        );
    }

    /**
     * 服务流程回调-静默活体成功回调
     *
     * @param result    离线活体检测结果
     * @param cloudInfo 云端检测结果
     */
    @Override
    public void onSensetimeSuccess(LivenessResult result, CloudInfo cloudInfo) {
        // Reads the same report fields as the failure path, plus the frame list that holds the
        // captured images.
        final List<VerifiedFrame> frame = result.getFrameList();
        final String requestId = (cloudInfo != null) ? cloudInfo.getRequestId() : "";
        final String statusCode = String.valueOf((cloudInfo != null) ? cloudInfo.getStatusCode() : 0);
        final String cloudCode = String.valueOf((cloudInfo != null) ? cloudInfo.getCloudCode() : 0);
        final String livenessScore = String.valueOf((cloudInfo != null) ? cloudInfo.getLivenessScore() : 0d);
        final String detailErrorMessage = result.getDetailErrorMessage();
        final ResultCode resultCode = result.getResultCode();
        // framesNotEmpty is tracked so that an event can show a success that had no usable image.
        UserBehaviorTrackService.point(
                "SENSETIME-SUCCESS",
                "活体认证成功",
                MapX.toMap(new Pair[]{
                        new Pair<>("framesNotEmpty", (frame != null && !frame.isEmpty())),
                        new Pair<>("resultCode", resultCode), new Pair<>("cloudCode", cloudCode),
                        new Pair<>("livenessScore", livenessScore), new Pair<>("requestId", requestId),
                        new Pair<>("statusCode", statusCode), new Pair<>("detailErrorMessage", detailErrorMessage)
                })
        );
        final SensetimeReportBO reportBO = new SensetimeReportBO(
                requestId,
                statusCode,
                cloudCode,
                livenessScore,
                (resultCode != null) ? resultCode.name() : "UNKNOWN",
                detailErrorMessage
        );
        report(
                reportBO,
                () -> {
                    // A success with no frames ends with the converted result code, no data and no
                    // image.
                    if (null == frame || frame.isEmpty()) {
                        setResult(SensetimeUtils.convertResultCode(resultCode));
                        DebugLogUtils.e(
                                "WEBOX",
                                String.format(
                                        Locale.CHINA,
                                        "活体人像认证成功，但是获取的 frameList 是空，终止认证执行, requestId=%s",
                                        requestId
                                ),
                                null
                        );
                        finish();
                        return;
                    }
                    DebugLogUtils.w("WEBOX", "活体人像认证成功", null);
                    // Only the first frame is used. Its bytes are decoded and mirrored
                    // horizontally with scale(-1, 1) into a new filtered bitmap of the same size.
                    final SignedObject signedObject = frame.get(0).getImage();
                    final Bitmap origin = BitmapFactory.decodeByteArray(signedObject.getContent(), 0, signedObject.getContent().length);
                    final Matrix m = new Matrix();
                    m.setScale(-1, 1); // 水平翻转
                    final Bitmap b = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), m, true);
                    // A fixed path under the app files dir. Any old file is deleted first, so the
                    // later exists() checks reflect only this run's save.
                    final File screenshot = new File(
                            BaseWbxSilentLivenessActivity.this.getFilesDir(),
                            "sensetime/silent_liveness/silent_liveness_image.jpg"
                    );
                    // 有了删除
                    if (screenshot.exists()) {
                        screenshot.delete();
                    }
                    // Skips saving and returns false if the activity is already finishing or
                    // destroyed. Otherwise it writes the mirrored bitmap as a JPEG and returns
                    // whether the file now exists.
                    final FutureTask<Boolean> taskProcessing = new FutureTask<>(() -> {
                        if (isFinishing() || isDestroyed()) {
                            DebugLogUtils.w("WEBOX", "活体人像图像处理终止， 因为页面已经结束", null);
                            return false;
                        }
                        DebugLogUtils.w("WEBOX", "活体人像图像处理中", null);
                        ImageUtils.save(b, screenshot.getPath(), Bitmap.CompressFormat.JPEG);
                        DebugLogUtils.w("WEBOX", "活体人像图像处理完毕", null);
                        return screenshot.exists();
                    });
                    // Stops any earlier threads before the fields are overwritten with new ones.
                    disposeHandler();
                    DebugLogUtils.w("WEBOX", "活体人像图像处理准备中，开启线程处理", null);
                    // The save runs on a background-priority thread, so decoding and compression
                    // stay off the main thread.
                    taskHandlerThread = new HandlerThread(":PROCESS_SENSETIME_TASK", android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    taskHandlerThread.start();
                    taskHandler = new Handler(taskHandlerThread.getLooper());
                    taskHandler.post(taskProcessing);

                    loaderHandlerThread = new HandlerThread(":PROCESS_SENSETIME_LOADER", android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    loaderHandlerThread.start();
                    loaderHandler = new Handler(loaderHandlerThread.getLooper());
                    // A second thread blocks on the task, so the main thread never waits for the
                    // save.
                    loaderHandler.post(() -> {
                        try {
                            DebugLogUtils.w(
                                    "WEBOX",
                                    "活体人像图像处理，线程中开始",
                                    null
                            );
                            // Blocks until the save task finishes. The outcome is decided by
                            // checking the file, not by the task's boolean, so a skipped save
                            // (false) ends with code 3.
                            taskProcessing.get();
                            final int code;
                            final Intent data;
                            if (!screenshot.exists()) {
                                DebugLogUtils.w("WEBOX", "活体人像图像线程处理失败", null);
                                code = 3;
                                data = new Intent().putExtra("CAUSE", getString(SensetimeUtils.resultCodeToStringRes(code)));
                            } else {
                                DebugLogUtils.w("WEBOX", "活体人像图像线程处理成功", null);
                                code = RESULT_OK;
                                // On success, the caller receives RESULT_OK and the JPEG path
                                // under IMAGE_PATH.
                                data = new Intent().putExtra("IMAGE_PATH", screenshot.getPath());
                            }
                            setResult(code, data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            taskProcessing.cancel(true);
                            setResult(3, new Intent().putExtra("CAUSE", getString(SensetimeUtils.resultCodeToStringRes(3))));
                        } finally {
                            DebugLogUtils.w("WEBOX", "活体人像图像处理，线程处理结束，页面结束", null);
                            // Runs on every path, so the screen always closes after the image
                            // step, whatever its outcome.
                            finish();
                        }
                    });

                }
        );
    }

    @Override
    public void startSenseCameraPreview() {
        // Without the limit flag the camera starts at once, with no network call.
        if (!getIntent().getBooleanExtra(EXTRA_KEY_ENABLE_LIMIT, false)) {
            super.startSenseCameraPreview();
            return;
        }
        final String walletId = getIntent().getStringExtra(EXTRA_KEY_WALLET_ID);
        // An empty or null wallet id ends the screen with Integer.MAX_VALUE before any request is
        // made, so the camera never opens.
        if (TextUtils.isEmpty(walletId)) {
            setResult(
                    Integer.MAX_VALUE,
                    new Intent().putExtra("CAUSE", this.getString(R.string.wbx_sdk_txt_sensetime_unable_fetch_wallet_id))
            );
            finish();
        } else {
            // A loading tip is shown while the limit request runs. Only the SUCCESS branch hides
            // it here; the other branches finish, and onDestroy hides it.
            LoadingTip.getInstance().show(BaseWbxSilentLivenessActivity.this);
            mApiLazy.getValue().sensetimeLimit(
                    new SingleWalletIdBO(walletId),
                    // 服务端正常返回
                    (object) -> {
                        try {
                            // A missing or null status counts as "", which is not SUCCESS. The
                            // comparison ignores case, so "success" also opens the camera.
                            String status = !object.isNull("status") ? object.getString("status") : "";
                            if ("SUCCESS".equalsIgnoreCase(status)) {
                                LoadingTip.getInstance().hide(BaseWbxSilentLivenessActivity.this);
                                super.startSenseCameraPreview();
                            } else {
                                // The server's cause field is passed to the caller as CAUSE, or ""
                                // when it is absent or null.
                                String cause = !object.isNull("cause") ? object.getString("cause") : "";
                                this.setResult(
                                        Integer.MAX_VALUE,
                                        new Intent().putExtra("CAUSE", cause)
                                );
                                finish();
                            }
                        } catch (Exception e) {
                            this.setResult(
                                    Integer.MAX_VALUE,
                                    new Intent().putExtra("CAUSE", this.getString(R.string.wbx_sdk_txt_sensetime_data_error))
                            );
                            finish();
                        }
                    },
                    // 请求失败
                    (failure) -> {
                        // A failed request ends the screen with Integer.MAX_VALUE and the
                        // network-error text. All non-success outcomes of the limit check share
                        // that code and differ only in CAUSE.
                        this.setResult(
                                Integer.MAX_VALUE,
                                new Intent().putExtra("CAUSE", this.getString(R.string.wbx_sdk_txt_sensetime_network_error))
                        );
                        finish();
                    }
            );
        }
    }
    
    /**
     * Sends the report and then runs the callback. Because the callback runs on both server
     * success and request failure, a failed report never blocks the liveness result. A null
     * callback is allowed.
     */
    private void report(SensetimeReportBO reportBO, Blocker callback) {
        final boolean limit = getIntent().getBooleanExtra(EXTRA_KEY_ENABLE_LIMIT, false);
        // Copies the BO with a "type" entry taken from the limit flag, so reports from gated and
        // ungated runs can be told apart.
        final SensetimeReportBO innerReportBo = reportBO.copy(
                MapX.toMap(new Pair[]{
                        new Pair<>("type", SensetimeReportBO.boolToType(limit))
                })
        );
        // The loading tip covers the report request and is hidden before the callback runs, on
        // both outcomes.
        LoadingTip.getInstance().show(BaseWbxSilentLivenessActivity.this);
        mApiLazy.getValue().sensetimeReport(
                innerReportBo,
                // 服务端正常返回
                (object) -> {
                    LoadingTip.getInstance().hide(BaseWbxSilentLivenessActivity.this);
                    if (null != callback) callback.block();
                }
                ,
                // 请求失败
                (failure) -> {
                    LoadingTip.getInstance().hide(BaseWbxSilentLivenessActivity.this);
                    if (null != callback) callback.block();
                }
        );
    }

}
