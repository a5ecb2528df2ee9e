package app.core;

import android.view.View;

import results.ResultListener;
import insets.InsetsListener;
import viewcompat.GroupChangeListener;
import viewcompat.WindowInsetsCompat;

import activityresult.ActivityResult;
import activityresult.ActivityResultCallback;

import com.raldarex.vpn.MainActivity;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;

/**
 * One object serves four callback interfaces. For results, mode picks which MainActivity handler
 * runs. Every path delegates straight to a static method.
 */
public final class ActivityCallback implements GroupChangeListener, ResultListener, InsetsListener, ActivityResultCallback {
    public final MainActivity activity;

    public final int mode;

    public ActivityCallback(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }


    @Override
    public final void onGroupChanged(ChipGroup chipGroup, ArrayList ids) {
        MainActivity.settingsChipsChange63(activity, chipGroup, ids);
    }

    @Override
    public void onResult(Object result) {
        switch (mode) {
        // Modes 3 and 4 have their own handlers, and every other mode goes to onFileResult. The
        // result is always cast to ActivityResult, so any other type throws ClassCastException.
        case 3: MainActivity.onVpnPermissionResult(activity, (ActivityResult) result); break;
        case 4: MainActivity.onQrScanResult(activity, (ActivityResult) result); break;
        default: MainActivity.onFileResult(activity, (ActivityResult) result); break;
        }
    }

    @Override
    public WindowInsetsCompat onApplyInsets(View view, WindowInsetsCompat insets) {
        return MainActivity.applyWindowInsets(activity, view, insets);
    }
}
