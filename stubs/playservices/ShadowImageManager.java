/*
 * Stand-in for Google Play services' image loading, behind the real play-services-base 17.0.0
 * ImageManager: under Robolectric, loadImage puts the image at a file Uri into the view at once
 * instead of asking Play services to fetch it. Listed in robolectric.properties.
 */
package playservices;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.google.android.gms.common.images.ImageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ImageManager.class, isInAndroidSdk = false)
public class ShadowImageManager {

    @Implementation
    protected void loadImage(ImageView imageView, Uri uri) {
        // The Uri's path is decoded on the calling thread before this returns; the real
        // ImageManager loads in the background. A path that fails to decode sets a null bitmap.
        imageView.setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
    }
}
