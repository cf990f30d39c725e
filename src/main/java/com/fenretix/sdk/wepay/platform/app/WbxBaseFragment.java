/*
 * Drives one MVPHelper through the fragment lifecycle: attach on onAttach, the saved state on
 * onCreate, detach on onDestroy. getPresenterAPI is answered by that same helper.
 */
package com.fenretix.sdk.wepay.platform.app;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenretix.sdk.wepay.platform.mvp.MVPHelper;

/**
 * Fragment whose presenters (@InjectPresenter) are created and injected when it is attached, so
 * they exist before onCreate.
 */
public abstract class WbxBaseFragment extends Fragment {

    private final MVPHelper mMvpHelper = new MVPHelper();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mMvpHelper.attach(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMvpHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Detach runs before super.onDestroy, the reverse of the other two calls, which run after
        // their super calls.
        mMvpHelper.detach();
        super.onDestroy();
    }

    public <T> T getPresenterAPI(final Class<T> presenterAPIType) {
        return mMvpHelper.getPresenterAPI(presenterAPIType);
    }
}
