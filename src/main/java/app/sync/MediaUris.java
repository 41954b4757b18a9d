/*
 * Picks the external-storage content URIs for audio, image and video media. On Android 10 (API Q)
 * and later it names the primary external volume, and before that it uses the older
 * EXTERNAL_CONTENT_URI constant.
 */
package app.sync;

import android.net.Uri;
import android.provider.MediaStore;

public final class MediaUris {

    public static final Uri audioContentUri() {
        Uri audioContentUri;
        // VOLUME_EXTERNAL_PRIMARY and getContentUri(volume) exist only from API Q on, so older
        // devices must take the constant branch.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            audioContentUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            audioContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        return audioContentUri;
    }

    public static final Uri imageContentUri() {
        Uri imageContentUri;
        // Same version split as the audio URI, here for the images collection.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            imageContentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            imageContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        return imageContentUri;
    }

    public static final Uri videoContentUri() {
        Uri videoContentUri;
        // Same version split again, for the video collection.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            videoContentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            videoContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        return videoContentUri;
    }


}
