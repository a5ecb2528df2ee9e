// Stand-in for androidx.appcompat.app.AppLocalesStorageHelper.SerialExecutor (package-private; release is
// its scheduleNext), used only by the library branch of MultiTaskRunnable (kind 2); the app itself does not use it.
package guard;

public interface ScopeGuard {
    // Lets the next queued task run.
    void release();
}
