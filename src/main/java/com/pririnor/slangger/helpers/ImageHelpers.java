package com.pririnor.slangger.helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Image steps of the photo pickers: crop request, cropped result, PNG bytes and a smaller copy.
 */
public class ImageHelpers {

    private static final String CROP_ACTION = "com.android.camera.action.CROP";
    private static final String IMAGE_TYPE = "image/*";
    private static final int ONE = 1;
    private static final int IMAGE_SIZE = 256;
    private static final int PNG_QUALITY = 100;

    /**
     * A square crop of the picked image; the cropper answers with the cropped image's Uri.
     */
    public static Intent createCropImageIntent(Intent pPickedIntent) {
        Intent intent = new Intent(CROP_ACTION);
        intent.setDataAndType(pPickedIntent.getData(), IMAGE_TYPE);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", ONE);
        intent.putExtra("aspectY", ONE);
        intent.putExtra("outputX", IMAGE_SIZE);
        intent.putExtra("outputY", IMAGE_SIZE);
        intent.putExtra("return-data", false);
        return intent;
    }

    /**
     * The cropped image, loaded from the Uri the cropper answers with; null when there is none.
     */
    public static Bitmap getImageCroppedSelected(Context pContext, Intent pResultIntent) {
        if (pResultIntent == null || pResultIntent.getData() == null) {
            return null;
        }
        try {
            return MediaStore.Images.Media.getBitmap(pContext.getContentResolver(), pResultIntent.getData());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] getBytesFromBitmap(Bitmap pBitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        pBitmap.compress(Bitmap.CompressFormat.PNG, PNG_QUALITY, stream);
        return stream.toByteArray();
    }

    /**
     * A copy IMAGE_SIZE pixels wide that keeps the aspect ratio, e.g. 1024x768 gives 256x192.
     */
    public static Bitmap getScaledBitmapSelectedImage(Bitmap pBitmap) {
        int height = pBitmap.getHeight() * IMAGE_SIZE / pBitmap.getWidth();
        return Bitmap.createScaledBitmap(pBitmap, IMAGE_SIZE, height, true);
    }
}
