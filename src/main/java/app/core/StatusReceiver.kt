/*
 * Turns status broadcasts into UI changes on the held activity. An error extra takes priority and
 * ends handling. A non-blank detail either switches the screen into a recovering, off-looking
 * state or, while Xray runs, fills the secondary text. An on extra then clears busy and renders
 * connected or disconnected.
 */
package app.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.raldarex.vpn.MainActivity
import com.raldarex.vpn.R

/**
 * Receives status broadcasts and dispatches UI updates to the bound [MainActivity].
 */
internal class StatusReceiver(private val activity: MainActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        intent ?: return
        intent.getStringExtra("error")?.let {
            activity.setBusy(false, "Ошибка: $it")
            activity.renderDisconnected("Ошибка: $it")
            return
        }
        intent.getStringExtra("detail")
            ?.takeIf { it.isNotBlank() }
            ?.let { d ->
                when {
                    // The recovering flag or either substring in the detail text selects this
                    // branch, so the detail wording itself decides it.
                    intent.getBooleanExtra("recovering", false) || d.contains("подписк") || d.contains("Переподключ") -> {
                        activity.binding.textTenth.text = d
                        activity.binding.textTenth.isSelected = true
                        activity.binding.textTenth.setTextColor(
                            activity.getColor(R.color.vpn_disconnected_label)
                        )
                        activity.binding.textFourth.text = d
                        activity.binding.buttonEighth.text = "ВЫКЛ"
                        activity.binding.buttonEighth.isSelected = true
                        activity.binding.buttonEighth.setTextColor(
                            activity.getColor(R.color.vpn_disconnected_label)
                        )
                        activity.binding.frameThird.isSelected = true
                        activity.binding.shapeableImage.alpha = 1.0f
                        activity.startPowerPulse()
                    }
                    XrayManager.isRunning() -> activity.binding.textThirteenth.text = d
                }
            }
        // Checked after the detail handling, so one broadcast can both update the text and set the
        // connection state.
        if (intent.hasExtra("on")) {
            activity.busy = false
            if (intent.getBooleanExtra("on", false)) activity.renderConnected() else activity.renderDisconnected()
        }
    }
}
