package com.drametia.cyphysdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Handles the face photo in FacePickerActivity: pinch to scale and drag to move the image of an
 * ImageView (scale type MATRIX), fit a new image to the view, crop the image to what the view
 * shows, turn it upright by its EXIF orientation, and convert it to and from base64 JPEG text.
 */
public class PhotoManager implements View.OnTouchListener {
    /** Longest side of a cropped image; larger crops are scaled down to it. */
    private static final int MAX_SIDE = 1024;
    /** JPEG quality of the encoded image. */
    private static final int JPEG_QUALITY = 90;
    /** Smallest finger distance, in pixels, that starts a pinch. */
    private static final float MIN_PINCH_DISTANCE = 10f;

    /**
     * Gesture mode: NONE between gestures, DRAG for one finger, ZOOM once a second finger is far
     * enough from the first.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private final Context context;
    /** Current image matrix of the view. */
    private final Matrix matrix = new Matrix();
    /** Image matrix when the current gesture started. */
    private final Matrix savedMatrix = new Matrix();
    private final PointF start = new PointF();
    private final PointF mid = new PointF();
    private float oldDistance = 1f;
    private int mode = NONE;

    public PhotoManager(Context _context) {
        context = _context;
    }

    /**
     * Touch handler of the image view: one finger moves the image, two fingers scale it around
     * their middle.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!(v instanceof ImageView)) {
            return false;
        }
        ImageView view = (ImageView) v;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Starts from the matrix the view shows now, so a fit set by resetImageToFit is
                // the base of the gesture.
                matrix.set(view.getImageMatrix());
                // Each move is applied to the matrix saved at gesture start rather than added to
                // the last move.
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger closer than MIN_PINCH_DISTANCE leaves the mode as it was, so the
                // gesture keeps dragging.
                oldDistance = distance(event);
                if (oldDistance > MIN_PINCH_DISTANCE) {
                    // The pinch scales from the matrix as it is now, including any drag done
                    // before the second finger came down.
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    matrix.set(savedMatrix);
                    // The offset is the whole drag so far: down at (100, 200) and moved to (130,
                    // 180) gives a shift of (30, -20).
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                } else if (mode == ZOOM && event.getPointerCount() >= 2) {
                    float newDistance = distance(event);
                    // Fingers this close are ignored, which keeps the scale from collapsing
                    // towards zero.
                    if (newDistance > MIN_PINCH_DISTANCE) {
                        // Scale is relative to the pinch start: fingers 100 px apart that move to
                        // 150 px give 1.5.
                        float scale = newDistance / oldDistance;
                        matrix.set(savedMatrix);
                        matrix.postScale(scale, scale, mid.x, mid.y);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting any finger ends the gesture; the finger left on the screen does not
                // drag.
                mode = NONE;
                break;
            default:
                break;
        }
        // Returning true claims the gesture, so the later events of it come to this handler.
        view.setImageMatrix(matrix);
        return true;
    }

    private static float distance(MotionEvent event) {
        // With one pointer the distance is 0, below MIN_PINCH_DISTANCE, so no pinch starts.
        if (event.getPointerCount() < 2) {
            return 0f;
        }
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Middle of the first two pointers, the fixed point of the scale: (0, 0) and (200, 100) give
     * (100, 50).
     */
    private static void midPoint(PointF point, MotionEvent event) {
        point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }

    /**
     * Shows the image in the view, scaled to fit inside it and centred. A view that has no size
     * yet shows the image unscaled.
     */
    public void resetImageToFit(Bitmap image, ImageView view) {
        // The mode is reset too, so a move of an unfinished gesture does nothing to the new image.
        matrix.reset();
        mode = NONE;
        view.setImageBitmap(image);
        // The drawable's intrinsic size is used, as it may differ from the bitmap's when
        // density-scaled.
        Drawable drawable = view.getDrawable();
        int viewWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        int viewHeight = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            // CENTER keeps the aspect ratio: a 2000x1000 image in a 500x500 area is scaled by 0.25
            // to 500x250, with 125 px above and below.
            matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        view.setImageMatrix(matrix);
    }

    /**
     * Crops the image to the part the view shows (after the user's scale and move), scaled down
     * so that its longest side is at most MAX_SIDE. A view with no size gives the whole image.
     */
    public Bitmap scaleImage(Bitmap image, ImageView view) {
        int bitmapWidth = image.getWidth();
        int bitmapHeight = image.getHeight();
        // Starts as the whole bitmap, which is kept when the view has no size or the matrix cannot
        // be inverted.
        RectF visible = new RectF(0, 0, bitmapWidth, bitmapHeight);

        Drawable drawable = view.getDrawable();
        int viewWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        int viewHeight = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        Matrix inverse = new Matrix();
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && view.getImageMatrix().invert(inverse)) {
            // The view's content area in drawable coordinates, then in bitmap pixels (the
            // drawable may be density-scaled).
            RectF area = new RectF(0, 0, viewWidth, viewHeight);
            // The content area mapped back through the inverse matrix is the part of the drawable
            // that lands in the view.
            inverse.mapRect(area);
            // A 1000 px wide bitmap shown as a 500 wide drawable gives sx = 2.
            float sx = (float) bitmapWidth / drawable.getIntrinsicWidth();
            float sy = (float) bitmapHeight / drawable.getIntrinsicHeight();
            area.set(area.left * sx, area.top * sy, area.right * sx, area.bottom * sy);
            // intersect both tests for overlap and clips visible to the part inside the bitmap.
            if (!visible.intersect(area)) {
                throw new IllegalStateException("the image is out of the view");
            }
        }

        // Rounding may push an edge just outside the bitmap, so the origin is clamped at 0 and the
        // size to what is left.
        int x = Math.max(0, Math.round(visible.left));
        int y = Math.max(0, Math.round(visible.top));
        int width = Math.min(bitmapWidth - x, Math.round(visible.width()));
        int height = Math.min(bitmapHeight - y, Math.round(visible.height()));
        // A part that rounds to no pixels is rejected here, since createBitmap does not accept a
        // width or height of 0.
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("the visible part of the image is empty");
        }

        Matrix scale = new Matrix();
        int longest = Math.max(width, height);
        if (longest > MAX_SIDE) {
            // A 2048x1536 crop gets a factor of 0.5 and comes out 1024x768.
            float factor = (float) MAX_SIDE / longest;
            scale.setScale(factor, factor);
        }
        // filter true smooths the image when it is scaled down.
        return Bitmap.createBitmap(image, x, y, width, height, scale, true);
    }

    /**
     * Turns the image upright by the EXIF orientation read from the stream of the same picture.
     * Returns the image itself when it needs no turn.
     */
    public Bitmap rotateImage(InputStream exifStream, Bitmap image) throws IOException {
        // With nothing to read the orientation from, the image is returned as it is.
        if (exifStream == null || image == null) {
            return image;
        }
        ExifInterface exif = new ExifInterface(exifStream);
        // A picture without the tag counts as upright.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        Matrix rotation = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation.setRotate(270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                rotation.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                rotation.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                rotation.setRotate(90);
                // postScale puts the mirror after the turn.
                rotation.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                rotation.setRotate(270);
                rotation.postScale(-1, 1);
                break;
            default:
                // Normal and unknown values keep the same bitmap.
                return image;
        }
        // A 90 or 270 turn swaps the sides: 4000x3000 becomes 3000x4000.
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), rotation, true);
    }

    /**
     * The image as JPEG, in base64 text without line breaks.
     */
    public static String getEncodedString(Bitmap image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG has no alpha channel, so any transparency is lost.
        image.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        // NO_WRAP keeps the text on one line.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The image of base64 text made by getEncodedString, or null when the text is not an image.
     */
    public static Bitmap getBitmapFromEncodedString(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            // DEFAULT also accepts line breaks, so both this class's text and wrapped base64
            // decode.
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            // Bytes that are not an image give null here; text that is not base64 throws and is
            // caught below.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }
}
