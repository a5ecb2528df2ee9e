// Stand-in for com.journeyapps.barcodescanner.CaptureManager (its activity, returnBarcodeImagePath and
// closeAndFinish are private or protected), used only by the library branches of MultiTaskRunnable
// (default kind) and DialogClickRouter (default mode); the app itself does not use it.
package scanner;

import com.journeyapps.barcodescanner.CaptureActivity;

public class ScanSession {
    public CaptureActivity activity;
    public boolean returnImagePath;

    public void closeAndFinish() {
        activity.finish();
    }
}
