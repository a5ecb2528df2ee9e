// Stand-in for com.journeyapps.barcodescanner.camera.PreviewScalingStrategy (getScore is protected; score
// returns it), used only by the library branch of ServerOrder (default kind); the app itself does not use it.
package scanner;

import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.PreviewScalingStrategy;

public abstract class ScoredScalingStrategy extends PreviewScalingStrategy {
    public float score(Size size, Size desired) {
        return getScore(size, desired);
    }
}
