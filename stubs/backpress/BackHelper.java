// Stand-in for androidx.activity.ComponentActivity's private addObserverForBackInvoker (reached in the
// library through its synthetic accessor), used only by the library branch of MultiTaskRunnable (kind 1);
// the app itself does not use it.
package backpress;

import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedDispatcher;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

public final class BackHelper {
    private BackHelper() {
    }

    // On ON_CREATE (API 33+) the dispatcher is handed the activity's OnBackInvokedDispatcher.
    public static void addObserverForBackInvoker(ComponentActivity activity, OnBackPressedDispatcher dispatcher) {
        activity.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_CREATE && Build.VERSION.SDK_INT >= 33) {
                dispatcher.setOnBackInvokedDispatcher(activity.getOnBackInvokedDispatcher());
            }
        });
    }
}
