package ph.gov.valvator.agridocapp.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Picks an image from the gallery or the camera and crops it. The camera photo and the crop are
 * written to files in the app's external cache folder, whose Uris are kept here.
 */
public class ImagePicker {
    private static Uri cameraUri;
    private static Uri cropUri;

    public static Intent getPickImageIntent(Context context) {
        File dir = context.getExternalCacheDir();
        cameraUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(dir, "camera.jpg"));
        cropUri = Uri.fromFile(new File(dir, "crop.jpg"));

        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        return Intent.createChooser(gallery, null).putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
    }

    /**
     * The gallery returns the image's Uri; the camera returns no data and has written cameraUri.
     */
    public static Uri getUriFromResult(Context context, int resultCode, Intent data) {
        return data == null || data.getData() == null ? cameraUri : data.getData();
    }

    public static Intent getImageCropIntent(Uri uri) {
        return new Intent("com.android.camera.action.CROP")
                .setDataAndType(uri, "image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra("crop", "true")
                .putExtra("aspectX", 1)
                .putExtra("aspectY", 1)
                .putExtra("outputX", 512)
                .putExtra("outputY", 512)
                .putExtra("return-data", false)
                .putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
    }

    public static Uri getUriFromCrop() {
        return cropUri;
    }
}
