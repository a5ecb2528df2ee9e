/*
 * Receives barcode scan results for QrImportActivity and ends the activity with the first
 * non-blank decoded text. The text is trimmed and null becomes empty. Blank results are ignored,
 * so scanning goes on, and the activity's handled flag blocks any later result.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;

import com.raldarex.vpn.QrImportActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import kotlin.text.StringsKt;

public final class QrScanCallback implements BarcodeCallback {

    public final QrImportActivity activity;

    public QrScanCallback(QrImportActivity qrImportActivity) {
        this.activity = qrImportActivity;
    }

    @Override
    public final void barcodeResult(BarcodeResult barcodeResult) {
        String text;
        String str = barcodeResult.getText();
        if (str != null) {
            text = StringsKt.trim(str).toString();
        } else {
            text = null;
        }
        if (text == null) {
            text = "";
        }
        if (StringsKt.isBlank(text)) {
            return;
        }
        QrImportActivity qrImportActivity = this.activity;
        // only the first scan result is used
        if (qrImportActivity.handled) {
            return;
        }
        // Set before pausing and finishing, so results that arrive in the meantime return at the
        // check above.
        qrImportActivity.handled = true;
        DecoratedBarcodeView decoratedBarcodeView = qrImportActivity.barcodeView;
        decoratedBarcodeView.pause();
        // The trimmed text goes back to the caller as the "payload" extra with RESULT_OK.
        qrImportActivity.setResult(Activity.RESULT_OK, new Intent().putExtra("payload", text));
        qrImportActivity.finish();
    }
}
