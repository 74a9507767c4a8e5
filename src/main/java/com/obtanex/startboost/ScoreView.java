/*
 * Draws a round gauge for a score from 0 to 100. It always draws a grey 270-degree track. Once
 * setScore has been called, it also draws a coloured arc sized to the score, with the number and a
 * caption in the centre. setScore clamps the value, sets the ready flag and invalidates the view,
 * and onDraw reads that state. onMeasure always reports a square 150 dp wide.
 */
package com.obtanex.startboost;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

public class ScoreView extends View {
    private final Paint bgP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fgP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint numP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unitP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int score = 0;
    /**
     * Stays false until setScore runs, so a new view shows only the empty track and not a 0.
     */
    private boolean ready = false;
    public ScoreView(Context c) {
        super(c);
        final float d = c.getResources().getDisplayMetrics().density;
        bgP.setStyle(Paint.Style.STROKE);
        bgP.setStrokeWidth(10 * d);
        bgP.setStrokeCap(Paint.Cap.ROUND);
        bgP.setColor(0xff1b2534);
        fgP.setStyle(Paint.Style.STROKE);
        fgP.setStrokeWidth(10 * d);
        fgP.setStrokeCap(Paint.Cap.ROUND);
        numP.setColor(0xffe8eef7);
        numP.setTextSize(38 * d);
        numP.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        numP.setTextAlign(Paint.Align.CENTER);
        unitP.setColor(0xff5c6678);
        unitP.setTextSize(11 * d);
        unitP.setTextAlign(Paint.Align.CENTER);
    }
    public void setScore(int s) { score = Math.max(0, Math.min(100, s)); ready = true; invalidate(); }
    /**
     * Three colour bands: 80 and above, 60 to 79, and below 60; for example, 72 gets the middle
     * colour.
     */
    private int color() {
        if (score >= 80) return 0xff00d68f;
        if (score >= 60) return 0xffffd23c;
        return 0xffff5c5c;
    }
    @Override protected void onDraw(Canvas c) {
        final float d = getResources().getDisplayMetrics().density;
        final float pad = 12 * d;
        oval.set(pad, pad, getWidth() - pad, getHeight() - pad);
        // The arc starts at 135 degrees and sweeps 270 clockwise, ending at 45, so the 90-degree
        // gap sits at the bottom.
        c.drawArc(oval, 135, 270, false, bgP);
        if (!ready) return;
        fgP.setColor(color());
        // The sweep scales linearly: a score of 50 sweeps 135 degrees, and 100 fills the whole
        // track.
        c.drawArc(oval, 135, 270f * score / 100f, false, fgP);
        final float cx = getWidth() / 2f;
        // Ascent is negative, so subtracting half of descent plus ascent centres the digits
        // vertically.
        final float cy = getHeight() / 2f - (numP.descent() + numP.ascent()) / 2f;
        c.drawText(String.valueOf(score), cx, cy + 4f * d, numP);
        c.drawText("\u5065\u5eb7\u5ea6", cx, getHeight() / 2f + 34f * d, unitP);
    }
    /**
     * The parent's measure specs are ignored; the view asks for a fixed square.
     */
    @Override protected void onMeasure(int w, int h) {
        final float d = getResources().getDisplayMetrics().density;
        final int px = (int) (150 * d);
        setMeasuredDimension(px, px);
    }
}
