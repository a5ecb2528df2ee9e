// Stand-in for the direct executor that androidx.profileinstaller passes to ProfileInstaller.writeProfile,
// used only by BackgroundTask's library branch 1, not by the app itself.
package app.background

import java.util.concurrent.Executor

class DirectExecutor : Executor {
    override fun execute(command: Runnable) = command.run()
}
