/*
 * Hands chip-group changes, activity results and window-inset requests to static MainActivity
 * handlers, always passing the stored activity first. mode matters only for activity results; the
 * chip and inset paths ignore it.
 */
package app.core;

import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import com.google.android.material.chip.ChipGroup.OnCheckedStateChangeListener;
import androidx.core.view.WindowInsetsCompat;

import androidx.activity.result.ActivityResult;
import java.util.List;

import com.raldarex.vpn.MainActivity;
import com.google.android.material.chip.ChipGroup;


/**
 * One object serves three callback interfaces. For results, mode picks which MainActivity handler
 * runs. Every path delegates straight to a static method.
 */
public final class ActivityCallback implements OnCheckedStateChangeListener, ActivityResultCallback<ActivityResult>, OnApplyWindowInsetsListener {
    public final MainActivity activity;

    /**
     * Read only by onActivityResult: 3 routes to the VPN permission handler, 4 to the QR scan
     * handler, and any other value to the file handler.
     */
    public final int mode;

    public ActivityCallback(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }


    @Override
    public final void onCheckedChanged(ChipGroup chipGroup, List<Integer> ids) {
        MainActivity.onSettingsChipsChanged(activity, chipGroup, ids);
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // Example: an ActivityCallback(activity, 4) registered for a result sends it to
        // onQrScanResult, while mode 0 or 5 would send it to onFileResult.
        switch (mode) {
        case 3: MainActivity.onVpnPermissionResult(activity, result); break;
        case 4: MainActivity.onQrScanResult(activity, result); break;
        default: MainActivity.onFileResult(activity, result); break;
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // The handler's return value goes back unchanged, so the insets it returns are what the
        // view system sees.
        return MainActivity.applyWindowInsets(activity, view, insets);
    }
}
