// Display stand-in for Robolectric, which draws no hardware layers: a TextureView is handed its
// SurfaceTexture as soon as a listener is set, as a shown window would hand it.
package standin;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;

@Implements(TextureView.class)
public class ShadowDisplayTexture extends ShadowTextureView {
    @RealObject private TextureView view;

    @Implementation
    protected void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        ReflectionHelpers.setField(view, "mListener", listener);
        // Fires at once, unlike Android, which waits for the view to be drawn.
        listener.onSurfaceTextureAvailable(new SurfaceTexture(false), view.getWidth(), view.getHeight());
    }
}
