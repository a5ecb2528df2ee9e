// Stand-in for com.journeyapps.barcodescanner.camera.PreviewScalingStrategy (getScore is protected; a is
// that score), used only by the library branch of ServerOrder (default kind); the app itself does not use it.
package v1;

import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.PreviewScalingStrategy;

public abstract class k_2 extends PreviewScalingStrategy {
    public float a(Size size, Size desired) {
        return getScore(size, desired);
    }
}
