/*
 * Turns the liveness image into an authentication request. setPortraitImageFile decodes the file
 * on the task handler while a loader-handler job waits for it, then posts the bitmap to the main
 * thread. The view's setPhotoImage then calls onHttpAuthPerson, which compresses and
 * Base64-encodes the stored bitmap in the same two-handler way and submits it through authPerson.
 * mBitmap links the two calls. Exceptions, request failures and rejections each show a dialog
 * whose confirm button steps the view back.
 */
package com.fenretix.sdk.wepay.features.auth;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.fenretix.sdk.wepay.R;
import com.fenretix.sdk.wepay.domain.bean.AuthUserBean;
import com.fenretix.sdk.wepay.domain.bean.MerchantStatus;
import com.fenretix.sdk.wepay.domain.bo.AuthPersonBO;
import com.fenretix.sdk.wepay.features.AbstractWbxMixinDelegatePresenter;
import com.fenretix.sdk.wepay.kernel.biz.EvokeCode;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.platform.Alert2ChooseDialog;
import com.fenretix.sdk.wepay.platform.exception.Failure;
import com.fenretix.sdk.wepay.utlis.ImageUtil;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.property.Lazy;

import java.io.FileInputStream;
import java.util.concurrent.FutureTask;

public class AuthPersonPortraitPresenter extends AbstractWbxMixinDelegatePresenter<AuthPersonPortraitApi>
        implements AuthPersonPortraitPresenterApi {

    /**
     * Written by the loader thread in setPortraitImageFile and read by the compression task;
     * onHttpAuthPerson returns early while it is null.
     */
    private Bitmap mBitmap;
    /**
     * Created on first use, so onDestroy skips clearing a handler that was never built.
     */
    private final Lazy<Handler> mUIHandlerLazy = new Lazy<>(()-> new Handler(Looper.getMainLooper()));

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes pending main-thread posts, such as a decoded photo not yet delivered to the
        // view.
        if (mUIHandlerLazy.isInitialized()) {
            mUIHandlerLazy.getValue().removeCallbacksAndMessages(null);
        }
        mUIHandlerLazy.dispose();
        if (mBitmap != null) {
            // Recycled on the task thread so that a queued compression finishes first.
            final Bitmap bitmap = mBitmap;
            WbxContext.getInstance().getEhkTaskHandler().post(bitmap::recycle);
        }
    }

    @Override
    public void onHttpAuthPerson() {
        if (mBitmap == null) {
            return;
        }
        // Shared by all three error dialogs below: confirming dismisses the dialog and flips the
        // switcher back.
        final Consumer<Alert2ChooseDialog> ALERT_RESET = dialog -> dialog
                .setOnConfirmClickListener(s -> {
                    dialog.dismiss();
                    mViewAPI.postShowPrevious();
                });
        handlerLoading(true);

        // Compression runs on the task handler with a size argument of 100 * 1024 = 102400;
        // Base64.DEFAULT output breaks lines every 76 characters.
        FutureTask<String> fileTask = new FutureTask<>(() -> {
            byte[] bytes = ImageUtil.compressByQuality(mBitmap,100 * 1024);
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        });

        WbxContext.getInstance().getEhkTaskHandler().post(fileTask);

        WbxContext.getInstance().getEhkTaskLoaderHandler().post(() -> {
            try {
                // Blocks the loader thread until the task finishes; any exception from compressing
                // or encoding arrives here as an ExecutionException and lands in the catch.
                String base64String = fileTask.get();
                getWePayApi().authPerson(new AuthPersonBO(base64String),
                        (AuthUserBean authUserBean) -> {
                            handlerLoading(false);
                            // Both the request status and the auth status must equal
                            // MerchantStatus.SUCCESS. For example, status SUCCESS with any other
                            // auth status counts as a failed detection and shows the returned
                            // cause.
                            if (MerchantStatus.SUCCESS == authUserBean.getStatus() &&
                                    MerchantStatus.SUCCESS == authUserBean.getAuthStatus()) {
                                mViewAPI.setStateHint(getContext().getString(R.string.wbx_sdk_txt_detect_success));
                                // An AUTH_PERSON evoke ends here with a success callback; any
                                // other flow moves on to its next business.
                                if (wbxBundle.getOriginEvokeCode() == EvokeCode.AUTH_PERSON) {
                                    mViewAPI.onSuccessAuthWithCallback();
                                } else {
                                    wbxController.nextBusiness();
                                }
                            } else {
                                mViewAPI.setStateHint(getContext().getString(R.string.wbx_sdk_txt_detect_fail));
                                postShowAlertDialog(authUserBean.getCause(),"",
                                        getContext().getString(R.string.wbx_sdk_sure), ALERT_RESET);
                            }
                        },
                        (Failure failure) -> {
                            handlerLoading(false);
                            String hintText = getContext().getString(R.string.wbx_sdk_txt_detect_fail);
                            mViewAPI.setStateHint(hintText);
                            postShowAlertDialog(hintText,"",
                                    getContext().getString(R.string.wbx_sdk_sure), ALERT_RESET);
                        });
            } catch (Exception e) {
                e.printStackTrace();
                fileTask.cancel(true);
                handlerLoading(false);
                postShowAlertDialog(getContext().getString(R.string.wbx_sdk_txt_cannot_get_certified_image), "",
                        getContext().getString(R.string.wbx_sdk_sure), ALERT_RESET);
            }
        });
    }

    @Override
    public void setPortraitImageFile(String path) {
        // A null or empty path returns before loading starts, leaving the switcher as
        // onActivityResult left it.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        handlerLoading(true);

        // decodeStream returns null for undecodable data without throwing. A null bitmap then
        // reaches setPhotoImage, and onHttpAuthPerson stops at its null check.
        FutureTask<Bitmap> getBitmapTask = new FutureTask<>(() -> {
            try (FileInputStream in = new FileInputStream(path)) {
                return BitmapFactory.decodeStream(in);
            }
        });
        WbxContext.getInstance().getEhkTaskHandler().post(getBitmapTask);

        WbxContext.getInstance().getEhkTaskLoaderHandler().post(() -> {
            try {
                mBitmap = getBitmapTask.get();
                // mBitmap is set before the post, so the upload that setPhotoImage triggers on the
                // main thread sees the new bitmap.
                mUIHandlerLazy.getValue().post(()-> {
                    handlerLoading(false);
                    mViewAPI.setPhotoImage(mBitmap);
                });
            } catch (Exception e) {
                e.printStackTrace();
                getBitmapTask.cancel(true);
                handlerLoading(false);
                postShowAlertDialog(getContext().getString(R.string.wbx_sdk_txt_cannot_get_certified_image), "",
                        getContext().getString(R.string.wbx_sdk_sure),
                        dialog -> dialog.setOnConfirmClickListener(s -> {
                            dialog.dismiss();
                            mViewAPI.postShowPrevious();
                        }));
            }
        });
    }

}
