// Stand-in for androidx.profileinstaller's package-private ProfileInstaller.writeProfile(Context, Executor,
// DiagnosticsCallback, boolean) and its private EMPTY_DIAGNOSTICS, used only by BackgroundTask's library branch 1
//, not by the app itself.
package app.background

import android.content.Context
import androidx.profileinstaller.ProfileInstaller

object Settings {
    val instance: ProfileInstaller.DiagnosticsCallback = object : ProfileInstaller.DiagnosticsCallback {
        override fun onDiagnosticReceived(code: Int, data: Any?) {}
        override fun onResultReceived(code: Int, data: Any?) {}
    }

    @Suppress("UNUSED_PARAMETER")
    fun applyTo(context: Context, executor: Callback, diagnostics: ProfileInstaller.DiagnosticsCallback, forceWrite: Boolean) {
        ProfileInstaller.writeProfile(context, executor, diagnostics)
    }
}
