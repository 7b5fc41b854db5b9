// Part of the stand-ins (stubs/): the host's part that Robolectric leaves out and a device does.
// On a device, a file that is not (or not yet wholly) an image decodes to nothing: ImageDecoder
// throws an IOException, which Drawable.createFromPath and BitmapFactory turn into null. Robolectric's
// own decoder throws a RuntimeException instead; this one hands it on as the device's IOException.
// src/test/resources/robolectric.properties names it.
package standin;

import android.graphics.ImageDecoder;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowNativeImageDecoder;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false, shadowPicker = DeviceImageDecoder.Picker.class)
public class DeviceImageDecoder extends ShadowImageDecoder {

    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(InputStream in, byte[] storage, boolean preferAnimation,
            ImageDecoder.Source src) {
        try {
            return ShadowImageDecoder.nCreate(in, storage, preferAnimation, src);
        } catch (RuntimeException e) {
            // The native method it stands for declares IOException; Java only lets it through so.
            throw DeviceImageDecoder.<RuntimeException>asThrown(new IOException("not an image", e));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T asThrown(Throwable t) throws T {
        throw (T) t;
    }

    /** Robolectric's native graphics keep their own decoder. */
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(DeviceImageDecoder.class, ShadowNativeImageDecoder.class);
        }
    }
}
