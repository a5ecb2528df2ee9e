// Stand-in for the anonymous BarcodeCallback inside com.journeyapps.barcodescanner.CaptureManager (its
// this$0 is target), used only by the library branch of MultiTaskRunnable (default kind); the app itself does not use it.
package callback;

import scanner.ScanSession;

public class CoreCallbackAdapter {
    public ScanSession target;
}
