// Stand-in for com.journeyapps.barcodescanner.SourceData (its data, imageFormat and rotation are private),
// used only by the library branch of MultiTaskRunnable (default kind); not a job of the app.
package scanner;

import com.journeyapps.barcodescanner.RawImageData;

public class PreviewFrame {
    public RawImageData image;
    public int format;
    public int rotation;
}
