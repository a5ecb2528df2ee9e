// Stand-in for com.journeyapps.barcodescanner.BarcodeResult (its sourceData and mResult are protected),
// used only by the library branch of MultiTaskRunnable (default kind); not a job of the app.
package scanner;

import com.google.zxing.Result;

public class BarcodeResult {
    public PreviewFrame frame;
    public Result result;
}
