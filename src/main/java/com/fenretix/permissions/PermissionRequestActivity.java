/*
 * Runs one runtime permission request in its own Activity and reports the outcome through three
 * callbacks. goRequestPermission stores the callbacks in static fields and starts the activity
 * with the permission names as an extra. onCreate either reports success at once when everything
 * is already granted, or asks the system. onRequestPermissionsResult then sorts the answers into
 * granted, denied and never-ask-again. finish clears the static callbacks, so each request needs a
 * fresh goRequestPermission call.
 */
package com.fenretix.permissions;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.extentions.MapX;
import com.fenretix.utils.extentions.ObjectX;
import com.fenretix.utils.function.Blocker;
import com.fenretix.utils.function.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class PermissionRequestActivity extends AppCompatActivity {
    /**
     * Passed to requestPermissions and checked in onRequestPermissionsResult, so results carrying
     * another code are ignored apart from the final finish().
     */
    private static final int REQUEST_CODE = 7854;
    private static final String KEY_INPUT_PERMISSION = "KEY_INPUT_PERMISSION";

    /**
     * Static because an Intent cannot carry callbacks; these stay valid only until finish() nulls
     * them.
     */
    private static Blocker onGrant;
    private static Consumer<List<PermissionGroup>> onPermissionDenied;
    private static Consumer<List<PermissionGroup>> onNeverAskAgain;

    private @Nullable ObjectAnimator argbAnimator;

    /**
     * Never returns null: a missing intent or extra becomes an empty list.
     */
    private List<String> getPermissionList() {
        Intent intent = getIntent();
        if (intent == null) {
            return Collections.emptyList();
        }
        List<String> permissions = intent.getStringArrayListExtra(KEY_INPUT_PERMISSION);
        return permissions == null ? Collections.emptyList() : permissions;
    }

    /**
     * Overwrites any callbacks still stored from a previous request before the activity starts.
     */
    public static void goRequestPermission(Activity activity
            , List<String> permissionList
            , Blocker onGrant
            , Consumer<List<PermissionGroup>> onPermissionDenied
            , Consumer<List<PermissionGroup>> onNeverAskAgain) {
        PermissionRequestActivity.onGrant = onGrant;
        PermissionRequestActivity.onPermissionDenied = onPermissionDenied;
        PermissionRequestActivity.onNeverAskAgain = onNeverAskAgain;

        Intent intent = new Intent(activity, PermissionRequestActivity.class);
        // Copied into an ArrayList so the list can be stored as an extra and read back by
        // getPermissionList.
        intent.putExtra(KEY_INPUT_PERMISSION, new ArrayList<>(permissionList));
        activity.startActivity(intent);
    }

    @Override
    public void finish() {
        // Clearing the statics here drops the caller's callbacks once the request ends, on every
        // path that finishes this activity.
        super.finish();
        onGrant = null;
        onNeverAskAgain = null;
        onPermissionDenied = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below Android M permissions are granted at install, so the activity closes at once and
        // no callback is called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finish();
            return;
        }

        Window window = getWindow();
        // Animates the window background to 0, which as ARGB is fully transparent, over 100 ms.
        argbAnimator = ObjectAnimator.ofInt(window.getDecorView(), "backgroundColor", 0);
        argbAnimator.setDuration(100);
        argbAnimator.setEvaluator(new ArgbEvaluator());
        argbAnimator.start();

        List<String> permissionList = getPermissionList();
        // Skips the system dialog only when every permission is already granted and the MIUI SMS
        // check, given the RECEIVE_SMS entry found in the list, reports no extra permission is
        // needed.
        if (PermissionSettings.INSTANCE.checkPermission(this, permissionList)
                && !PermissionSettings.INSTANCE.isNeedMiuiSmsPermission(this
                , ListX.find(permissionList, s -> s.equalsIgnoreCase(Manifest.permission.RECEIVE_SMS)))) {
            ObjectX.safeRun(onGrant, Blocker::block);
            finish();
            return;
        }
        // The answer arrives later in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissionList.toArray(new String[0]), REQUEST_CODE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a running fade so it cannot keep working on the decor view after the activity is
        // destroyed.
        if (argbAnimator != null && argbAnimator.isStarted()) {
            argbAnimator.cancel();
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions
            , @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Builds a set of groups from the requested names, not from the empty result arrays, so
        // each group is reported once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && REQUEST_CODE == requestCode && grantResults.length == 0) {
            // An interrupted request delivers empty arrays and is reported as a plain denial.
            Set<PermissionGroup> asked = new TreeSet<>();
            for (String permission : getPermissionList()) {
                asked.add(PermissionGroup.toEnum(permission));
            }
            ObjectX.safeRun(onPermissionDenied, c -> c.accept(new ArrayList<>(asked)));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && REQUEST_CODE == requestCode) {
            // Pairs each returned permission with whether its result equals PERMISSION_GRANTED,
            // for example CAMERA with true and RECORD_AUDIO with false.
            Map<String, Boolean> permissionsResultMap = MapX.toMapKey(
                    MapX.toMap(permissions
                            , ListX.map(ListX.toNumber(grantResults), g -> g.equals(PackageManager.PERMISSION_GRANTED))
                                    .toArray(new Boolean[0]))
                    , input -> input);

            // The success path needs every value true and, when RECEIVE_SMS was asked for, no
            // extra MIUI SMS permission.
            if (ListX.none(new ArrayList<>(permissionsResultMap.values()), granted -> !granted)
                    && !PermissionSettings.INSTANCE.isNeedMiuiSmsPermission(this
                    , permissionsResultMap.containsKey(Manifest.permission.RECEIVE_SMS)
                            ? Manifest.permission.RECEIVE_SMS : null)) {

                // The granted permissions are removed from the stored refusals.
                PermissionSettings.INSTANCE.removeUserRefusePermissions(this
                        , new ArrayList<>(permissionsResultMap.keySet()));

                ObjectX.safeRun(onGrant, Blocker::block);
            } else {
                Set<PermissionGroup> noPermission = new TreeSet<>();
                Set<PermissionGroup> neverAskAgain = new TreeSet<>();
                List<String> deniedPermission = new ArrayList<>();
                List<String> neverAskAgainPermission = new ArrayList<>();
                for (String permission : permissionsResultMap.keySet()) {
                    // A RECEIVE_SMS that needs the MIUI permission is marked, then falls through
                    // to the never-ask-again lists even if it was granted.
                    if (Manifest.permission.RECEIVE_SMS.equalsIgnoreCase(permission)
                            && PermissionSettings.INSTANCE.isNeedMiuiSmsPermission(this, permission)) {
                        PermissionSettings.INSTANCE.putMiuiSmsPermissionMark(this);
                    } else if (Boolean.TRUE.equals(permissionsResultMap.get(permission))) {
                        continue;
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        noPermission.add(PermissionGroup.toEnum(permission));
                        deniedPermission.add(permission);
                        continue;
                    }

                    neverAskAgain.add(PermissionGroup.toEnum(permission));
                    neverAskAgainPermission.add(permission);
                }


                // Plain denials take precedence: if any exist, onNeverAskAgain is not called even
                // when some permissions were permanently refused.
                if (!noPermission.isEmpty()) {
                    PermissionSettings.INSTANCE.removeUserRefusePermissions(this, deniedPermission);
                    ObjectX.safeRun(onPermissionDenied, c -> c.accept(new ArrayList<>(noPermission)));
                } else if (!neverAskAgain.isEmpty()) {
                    // Only the never-ask-again names are stored as user refusals.
                    PermissionSettings.INSTANCE.saveUserRefusePermissions(this, neverAskAgainPermission);
                    ObjectX.safeRun(onNeverAskAgain, c -> c.accept(new ArrayList<>(neverAskAgain)));
                } else {
                    // Reached when neither set has an entry, and reported as success.
                    ObjectX.safeRun(onGrant, Blocker::block);
                }


            }
        }
        // Runs for every result, including one with a different request code, and also clears the
        // callbacks.
        finish();
    }
}
