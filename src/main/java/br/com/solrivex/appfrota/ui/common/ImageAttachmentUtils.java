/*
 * Turns a picked image into an upright JPEG for upload, and decodes stored bytes for display. Both
 * paths go through decode, which first reads only the image size and then decodes with a
 * power-of-two sample size, so large photos never load at full resolution. The upload path then
 * scales the rest of the way and applies the EXIF rotation before compressing.
 */
package br.com.solrivex.appfrota.ui.common;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ImageAttachmentUtils {
    /**
     * Serves both as the decode bound and as the final limit of the longest side.
     */
    private static final int UPLOAD_MAX_SIDE = 1600;
    private static final int JPEG_QUALITY = 85;

    private ImageAttachmentUtils() {}

    /**
     * Reads the image, turns it upright, shrinks its longest side to at most 1600 px and returns
     * it as JPEG. Throws when the image can't be read or decoded.
     */
    public static byte[] prepareForUpload(ContentResolver resolver, Uri uri) throws IOException {
        // The bytes are held in memory because they are read twice, once for the pixels and once
        // for the EXIF.
        byte[] original = read(resolver, uri);
        Bitmap bitmap = decode(original, UPLOAD_MAX_SIDE);
        if (bitmap == null) throw new IOException("O arquivo não é uma imagem válida.");
        // Re-encoding drops the EXIF orientation, so the camera's rotation is applied to the pixels.
        float scale = Math.min(1f, UPLOAD_MAX_SIDE / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // E.g. a 4000x3000 photo decodes at sample 2 to 2000x1500, scale is 1600/2000 = 0.8 giving
        // 1600x1200, and a 90 degree EXIF turn yields 1200x1600; an 800x600 image keeps scale 1
        // and is never enlarged.
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation(original));
        // createBitmap sizes the result to the transformed bounds, so rotating about the origin
        // needs no extra translation.
        Bitmap prepared = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!prepared.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
            throw new IOException("A imagem não pôde ser convertida.");
        }
        return out.toByteArray();
    }

    /**
     * Decodes with a longest side between maxSide and twice it (or smaller when the image is).
     * Null when data is missing or is not an image.
     */
    public static Bitmap decodeForDisplay(byte[] data, int maxSide) {
        if (data == null || data.length == 0) return null;
        return decode(data, maxSide);
    }

    private static Bitmap decode(byte[] data, int maxSide) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        // The bounds-only pass leaves the size unset when the data is not a decodable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        // Doubling stops once halving again would go below maxSide: 3000 px with maxSide 500 gives
        // sample 4, decoded at 750 px.
        int sample = 1;
        while (longest / (sample * 2) >= maxSide) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static byte[] read(ContentResolver resolver, Uri uri) throws IOException {
        InputStream opened;
        try {
            opened = resolver.openInputStream(uri);
        } catch (IOException | SecurityException e) {
            throw new IOException("A imagem não pôde ser aberta.", e);
        }
        // openInputStream can return null instead of throwing.
        if (opened == null) throw new IOException("A imagem não pôde ser aberta.");
        try (InputStream input = opened) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) out.write(buffer, 0, count);
            return out.toByteArray();
        }
    }

    /**
     * Only the three plain rotations are mapped; mirrored orientations, a missing tag or
     * unreadable EXIF give 0.
     */
    private static int rotation(byte[] data) {
        try {
            int orientation = new ExifInterface(new ByteArrayInputStream(data))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) return 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) return 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) return 270;
        } catch (Exception ignored) { }
        return 0;
    }
}
