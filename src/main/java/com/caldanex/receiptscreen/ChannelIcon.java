/*
 * Draws a payment-channel badge in code: a rounded square in the brand colour, then a white glyph
 * picked by the method string. The glyph is two speech bubbles for "wechat", the character 支 for
 * "alipay" and a six-point lightning-bolt polygon for "unionpay". Any other value, null included,
 * gets a right-pointing triangle. Every coordinate is a fraction of the view's width or height, so
 * the glyph scales with whatever size the layout gives the view.
 */
package com.caldanex.receiptscreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

public class ChannelIcon extends View {
    private final String method;
    private final int brand;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public ChannelIcon(Context ctx, String method, int brand) {
        super(ctx);
        // A null method becomes empty, so it matches no channel and falls through to the triangle.
        this.method = method == null ? "" : method;
        this.brand = brand;
        p.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;
        // r is half the shorter side and the corner radius is 0.30r; for a 100x80 view, r is 40
        // and the corners are 12 px.
        float r = Math.min(w, h) / 2f;

        p.setColor(brand);
        canvas.drawRoundRect(new RectF(0, 0, w, h), r * 0.30f, r * 0.30f, p);
        p.setColor(Color.WHITE);

        if ("wechat".equals(method)) {
            drawBubble(canvas, w * 0.32f, h * 0.40f, r * 0.33f);
            drawBubble(canvas, w * 0.63f, h * 0.60f, r * 0.29f);
        } else if ("alipay".equals(method)) {
            p.setTextSize(h * 0.60f);
            p.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
            p.setTextAlign(Paint.Align.CENTER);
            // drawText places y on the baseline, so adding 0.21h moves the glyph down to sit near
            // the vertical centre.
            canvas.drawText("支", w / 2f, h / 2f + h * 0.21f, p);
        } else if ("unionpay".equals(method)) {
            path.reset();
            path.moveTo(w * 0.57f, h * 0.13f);
            path.lineTo(w * 0.28f, h * 0.56f);
            path.lineTo(w * 0.47f, h * 0.56f);
            path.lineTo(w * 0.41f, h * 0.88f);
            path.lineTo(w * 0.71f, h * 0.44f);
            path.lineTo(w * 0.52f, h * 0.44f);
            path.close();
            canvas.drawPath(path, p);
        } else {
            path.reset();
            path.moveTo(w * 0.34f, h * 0.20f);
            path.lineTo(w * 0.34f, h * 0.80f);
            path.lineTo(w * 0.78f, h * 0.50f);
            path.close();
            canvas.drawPath(path, p);
        }
    }

    /**
     * Draws a circle of radius br plus a small tail triangle below and to its left. It reuses the
     * shared path field, which is reset here, and relies on the caller having set the paint to
     * white.
     */
    private void drawBubble(Canvas canvas, float cx, float cy, float br) {
        canvas.drawCircle(cx, cy, br, p);
        path.reset();
        path.moveTo(cx - br * 0.60f, cy + br * 0.72f);
        path.lineTo(cx - br * 1.15f, cy + br * 1.30f);
        path.lineTo(cx + br * 0.20f, cy + br * 0.95f);
        path.close();
        canvas.drawPath(path, p);
    }
}
