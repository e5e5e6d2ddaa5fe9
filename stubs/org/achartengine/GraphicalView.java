// Stand-in for AChartEngine's GraphicalView: draws a CategorySeries as a pie, slice angles from each value's share of the total.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class GraphicalView extends View {

    private final CategorySeries series;
    private final DefaultRenderer renderer;
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public GraphicalView(Context context, CategorySeries series, DefaultRenderer renderer) {
        super(context);
        this.series = series;
        this.renderer = renderer;
        slicePaint.setStyle(Paint.Style.FILL);
    }

    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double total = 0;
        for (int i = 0; i < series.getItemCount(); i++)
            total += series.getValue(i);
        if (total <= 0)
            return;

        labelPaint.setColor(renderer.getLabelsColor());
        labelPaint.setTextSize(renderer.getLabelsTextSize());

        // Room around the pie for the labels drawn outside it: the widest label at the sides,
        // a line and a half above and below.
        float gap = labelPaint.getTextSize() / 2;
        float labelWidth = 0;
        for (int i = 0; i < series.getItemCount(); i++)
            labelWidth = Math.max(labelWidth, labelPaint.measureText(series.getCategory(i)));
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx - labelWidth - gap, cy - labelPaint.getTextSize() * 1.5f);
        // Labels too wide for the view may be cut off, but the pie keeps a usable size.
        radius = Math.max(radius, Math.min(cx, cy) / 2);
        if (radius <= 0)
            return;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        float start = -90f;
        for (int i = 0; i < series.getItemCount(); i++) {
            float sweep = (float) (series.getValue(i) / total * 360);
            slicePaint.setColor(renderer.getSeriesRendererAt(i).getColor());
            canvas.drawArc(oval, start, sweep, true, slicePaint);

            double mid = Math.toRadians(start + sweep / 2);
            float lx = cx + (float) Math.cos(mid) * (radius + gap);
            float ly = cy + (float) Math.sin(mid) * (radius + gap);
            labelPaint.setTextAlign(Math.cos(mid) >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
            canvas.drawText(series.getCategory(i), lx, ly - (labelPaint.descent() + labelPaint.ascent()) / 2, labelPaint);
            start += sweep;
        }
    }
}
