// Camera hardware stand-in for Robolectric: a media codec that gives a persistent input surface,
// answers getCodecInfo() with the codec registered for its name or type, turns each camera frame
// drawn to its surface into a small key frame timed with System.nanoTime, and ends its stream.
package standin;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaCodec.class)
public class FakeEncoder extends ShadowMediaCodec {
    private static final Map<Surface, FakeEncoder> INPUTS = new ConcurrentHashMap<>();
    private String name;

    static void frame(Surface surface) {
        FakeEncoder encoder = INPUTS.get(surface);
        if (encoder != null) {
            // Each frame drawn to the input surface becomes a 16-byte key frame stamped with
            // System.nanoTime in microseconds, and it is dropped when no input buffer is free,
            // whereas a device encoder compresses the real image content.
            encoder.queue(16, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        }
    }

    private synchronized void queue(int size, int flags) {
        List<Integer> free = ReflectionHelpers.getField(this, "inputBuffersPendingQueuing");
        if (!free.isEmpty()) {
            native_queueInputBuffer(free.get(0), 0, size, System.nanoTime() / 1000, flags);
        }
    }

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        super.__constructor__(name, nameIsType, encoder);
        this.name = name;
    }

    @Implementation
    protected static Surface native_createPersistentInputSurface() throws ClassNotFoundException {
        return ReflectionHelpers.callConstructor(
                Class.forName("android.media.MediaCodec$PersistentSurface").asSubclass(Surface.class));
    }

    @Implementation
    protected void native_setInputSurface(Surface surface) {
        INPUTS.put(surface, this);
    }

    @Implementation
    protected void native_signalEndOfInputStream() {
        INPUTS.values().remove(this);
        queue(0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Implementation
    protected MediaCodecInfo getCodecInfo() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.getName().equals(name) || Arrays.asList(info.getSupportedTypes()).contains(name)) {
                return info;
            }
        }
        return null;
    }
}
