// Camera hardware stand-in for Robolectric: an ImageReader image whose single plane holds a real
// JPEG of the reader's size.
package standin;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowJpegImage extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject private Image image;

    /**
     * Every image gets one plane holding an all-black JPEG of the reader's size, whatever format
     * or plane count is asked for, unlike captured pixels on a device.
     */
    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws Exception {
        int width = getWidth(), height = getHeight();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Object planes = Array.newInstance(planeClass, 1);
        Array.set(planes, 0, ReflectionHelpers.callConstructor(planeClass,
                ClassParameter.from(Class.forName("android.media.ImageReader$SurfaceImage"), image),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(jpeg.toByteArray()))));
        return planes;
    }
}
