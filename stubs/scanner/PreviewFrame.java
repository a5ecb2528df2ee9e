// Stand-in for com.journeyapps.barcodescanner.SourceData (its data, imageFormat and rotation are private),
// used only by the library branch of MultiTaskRunnable (default kind); the app itself does not use it.
package scanner;

import com.journeyapps.barcodescanner.RawImageData;

public class PreviewFrame {
    public RawImageData image;
    public int format;
    public int rotation;
}
