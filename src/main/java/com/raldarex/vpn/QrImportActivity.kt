package com.raldarex.vpn

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import app.core.QrClickListener
import app.core.QrScanCallback
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/**
 * Scans a QR code with the camera. QrScanCallback takes the first non-blank text, returns it as the
 * "payload" extra and finishes; the cancel button finishes with RESULT_CANCELED.
 */
class QrImportActivity : AppCompatActivity() {
    /** Set by QrScanCallback after the first result, so later frames are ignored. */
    @JvmField
    var handled = false

    lateinit var barcodeView: DecoratedBarcodeView

    private var torchOn = false
    private var askedCamera = false

    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            // Without the camera there is nothing to scan.
            setResult(Activity.RESULT_CANCELED)
            finish()
        } else if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            barcodeView.resume()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qr_import)
        barcodeView = findViewById<DecoratedBarcodeView>(R.id.barcodeView)!!
        barcodeView.decodeContinuous(QrScanCallback(this))
        findViewById<Button>(R.id.qrCancel)!!.setOnClickListener(QrClickListener(this, 0))
        findViewById<Button>(R.id.qrTorch)!!.setOnClickListener(QrClickListener(this, 1))
    }

    override fun onResume() {
        super.onResume()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume()
        } else if (!askedCamera) {
            askedCamera = true
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onPause() {
        super.onPause()
        barcodeView.pause()
    }

    companion object {
        /** Cancel: leaves without a result. */
        @JvmStatic
        fun onPrimaryClick(a: QrImportActivity, v: View) {
            a.setResult(Activity.RESULT_CANCELED)
            a.finish()
        }

        /** Torch: switches the flashlight on or off, remembering the state. */
        @JvmStatic
        fun onSecondaryClick(a: QrImportActivity, v: View) {
            a.torchOn = !a.torchOn
            if (a.torchOn) a.barcodeView.setTorchOn() else a.barcodeView.setTorchOff()
        }
    }
}
