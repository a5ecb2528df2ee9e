// Stand-in for the anonymous BarcodeCallback inside com.journeyapps.barcodescanner.CaptureManager (its
// this$0 is session), used only by the library branch of MultiTaskRunnable (default kind); the app itself
// does not use it.
package scanner;

public class CaptureCallback {
    public ScanSession session;
}
