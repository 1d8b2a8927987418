/*
 * Finger-drawn signature pad that gathers every stroke into one Path, draws it live and renders it
 * to PNG bytes on demand. Touch handling appends to the path and onDraw paints it. toPng repaints
 * the same path on a white bitmap the size of the view, and clear resets both the path and the
 * signed flag.
 */
package br.com.solrivex.appfrota.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Signature pad declared in layouts. Strokes drawn with a finger are exported as a PNG on white.
 */
public class SignatureView extends View {
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Becomes true only when a stroke is lifted, so a touch still in progress or a cancelled one
     * does not count.
     */
    private boolean signed;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Three density-independent pixels converted to screen pixels.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the stroke.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Points batched between move events are added first, so fast strokes keep their
                // curve.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                signed = true;
                break;
            default:
                // Cancel and extra-pointer actions are not handled and leave the path as it is.
                return false;
        }
        invalidate();
        return true;
    }

    public void clear() {
        path.reset();
        signed = false;
        invalidate();
    }

    public boolean hasSignature() {
        return signed;
    }

    /**
     * Null when the view has not been laid out.
     */
    public byte[] toPng() {
        if (getWidth() <= 0 || getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Filled white first because the bitmap starts transparent.
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
