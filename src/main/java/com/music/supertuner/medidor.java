/*
 * Draws a tuning meter as a horizontal band across the top fifth of the view: a gray strip, a
 * fixed center line, evenly spaced ticks on both sides and a needle offset from center.
 * setMeasurement stores the values and turns the needle red, and onDraw treats that red color as
 * the sign that a measurement exists. The needle offset grows with MainActivity.zoomFactor and is
 * divided by the gap to the neighboring note on whichever side the measured value falls.
 */
package com.music.supertuner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class medidor extends View {

    // Marcas e tintas do medidor:
    private int tickCount;
    private Paint tickPaint;
    private Paint needlePaint;
    private Paint centerPaint;
    private Paint backgroundPaint;

    // Índice da marca sendo desenhada:
    int tickIndex;

    // Medições:
    private double measured;
    private double reference;
    private double noteAbove;
    private double noteBelow;

    /**
     * Needle offset as a fraction of the width, where 0 is the center. For example, zoomFactor 1,
     * measured 445, reference 440 and noteAbove 460 give 5 / 20 = 0.25, so the needle sits three
     * quarters of the way across.
     */
    private double scale;

    public medidor(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Ajusta o parâmetro tickCount:
        this.tickCount = 1;
        // Cria as tintas do medidor:
        needlePaint = new Paint();
        needlePaint.setColor(Color.BLACK);
        needlePaint.setStrokeWidth(20);
        tickPaint = new Paint();
        tickPaint.setColor(Color.BLACK);
        tickPaint.setStrokeWidth(1);
        centerPaint = new Paint();
        centerPaint.setColor(Color.BLACK);
        centerPaint.setStrokeWidth(5);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.GRAY);
    }

    public void setMeasurement(double measured, double reference, double noteAbove, double noteBelow) {
        this.measured = measured;
        this.reference = reference;
        // A agulha vermelha indica que há medição para desenhar:
        this.needlePaint.setColor(0xffff0000);
        this.noteAbove = noteAbove;
        this.noteBelow = noteBelow;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The constructor leaves the needle black, so nothing is drawn, not even the background,
        // until setMeasurement has been called.
        if (needlePaint.getColor() != 0xffff0000) return;
        // Se o valor estiver abaixo da nota de referência:
        if (measured < reference) scale = (MainActivity.zoomFactor * (measured - reference)) / Math.abs(reference - noteBelow);
        else scale = (MainActivity.zoomFactor * (measured - reference)) / Math.abs(reference - noteAbove);
        // Desenha o fundo:
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight() / 5.0F, backgroundPaint);
        // Desenha a linha do medidor:
        canvas.drawLine((float) (canvas.getWidth() / 2 + scale * canvas.getWidth()), 0, (float) (canvas.getWidth() / 2 + scale * canvas.getWidth()), canvas.getHeight() / 5.0F, needlePaint);
        // Desenha a linha central:
        canvas.drawLine(canvas.getWidth() / 2, 0, canvas.getWidth() / 2, canvas.getHeight() / 5.0F, centerPaint);
        // Desenha as marcas do medidor:
        tickCount = 11 / MainActivity.zoomFactor;
        // tickCount comes from integer division, so zoomFactor 2 gives 5 ticks per side, and any
        // zoomFactor above 11 gives none. Index 0 lands on the center line.
        for(tickIndex = 0; tickIndex < tickCount; tickIndex++)
            canvas.drawLine((canvas.getWidth() / 2 + tickIndex * (canvas.getWidth() / 2) / tickCount), 0, (canvas.getWidth() / 2 + tickIndex * (canvas.getWidth() / 2) / tickCount), canvas.getHeight() / 5.0F, tickPaint);
        // Mirrors the right-hand ticks onto the left half with the same integer spacing.
        for(tickIndex = 0; tickIndex < tickCount; tickIndex++)
            canvas.drawLine((canvas.getWidth() / 2 - tickIndex * (canvas.getWidth() / 2) / tickCount), 0, (canvas.getWidth() / 2 - tickIndex * (canvas.getWidth() / 2) / tickCount), canvas.getHeight() / 5.0F, tickPaint);
    }
}
