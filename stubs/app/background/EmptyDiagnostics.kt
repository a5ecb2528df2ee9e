// Stand-in for androidx.profileinstaller's private ProfileInstaller.EMPTY_DIAGNOSTICS, used only by
// BackgroundTask's library branch 1, not by the app itself.
package app.background

import androidx.profileinstaller.ProfileInstaller

object EmptyDiagnostics : ProfileInstaller.DiagnosticsCallback {
    override fun onDiagnosticReceived(code: Int, data: Any?) {}
    override fun onResultReceived(code: Int, data: Any?) {}
}
