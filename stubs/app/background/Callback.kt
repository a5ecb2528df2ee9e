// Stand-in for the direct executor that androidx.profileinstaller passes to its package-private
// ProfileInstaller.writeProfile, used only by BackgroundTask's library branch 1, not by the app itself.
package app.background

import java.util.concurrent.Executor

class Callback : Executor {
    override fun execute(command: Runnable) = command.run()
}
