// Stand-in for com.journeyapps.barcodescanner.BarcodeResult (its sourceData and mResult are protected),
// used only by the library branch of MultiTaskRunnable (default kind); the app itself does not use it.
package scanner;

import com.google.zxing.Result;

public class BarcodeResult {
    public PreviewFrame frame;
    public Result result;
}
