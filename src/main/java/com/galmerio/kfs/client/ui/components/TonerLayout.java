/*
 * A compound view that inflates a fixed child layout into itself: three text labels and a donut
 * progress ring for one toner. When it is built from XML, the two-argument constructor reads type,
 * name, serial and two colors from the TonerItem attributes into fields. onFinishInflate then
 * finds the child views and applies those values to them. The public setters write straight to the
 * child views, so later updates bypass the stored fields.
 */
package com.galmerio.kfs.client.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.galmerio.kfs.R;

public class TonerLayout extends LinearLayout {
    DonutProgress donutProgress;
    private String type;
    private String name;
    private String serial;
    private int strokeColor;
    private int textColor;

    private TextView typeView;
    private TextView nameView;
    private TextView serialView;

    public TonerLayout(Context context) {
        super(context);

        inflateLayout(context);

        // This constructor finds the children at once, so the setters work right after
        // construction. The attribute fields stay null or 0 here.
        typeView = (TextView) findViewById(R.id.toner_type);
        nameView = (TextView) findViewById(R.id.toner_name);
        serialView = (TextView) findViewById(R.id.toner_serial);
        donutProgress = (DonutProgress) findViewById(R.id.donut_progress);
    }

    public TonerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateLayout(context);


        // A string attribute that is not set comes back as null, and an unset color falls back to
        // the default 0, which is a fully transparent color.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.TonerItem,
                0, 0);

        // attribute indices within the TonerItem styleable
        try {
            type = a.getString(5);
            name = a.getString(3);
            serial = a.getString(4);
            strokeColor = a.getColor(1, 0);
            textColor = a.getColor(2, 0);

        } finally {
            // Recycling in finally returns the TypedArray even if one of the getters throws.
            a.recycle();
        }
    }

    private void inflateLayout(final Context context) {
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.toner_layout, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The lookups are repeated here because the two-argument constructor only inflates and
        // does not look up the children.
        typeView = (TextView) findViewById(R.id.toner_type);
        nameView = (TextView) findViewById(R.id.toner_name);
        serialView = (TextView) findViewById(R.id.toner_serial);

        donutProgress = (DonutProgress) findViewById(R.id.donut_progress);

        typeView.setText(type);
        nameView.setText(name);
        serialView.setText(serial);

        donutProgress.setTextColor(textColor);
        donutProgress.setFinishedStrokeColor(strokeColor);
    }

    /**
     * Each setter needs the child lookups from the one-argument constructor or from
     * onFinishInflate to have run first.
     */
    public void setTonerType(String value) { typeView.setText(value); }

    public void setTonerName(String value) { nameView.setText(value); }

    public void setTonerSerial(String value) { serialView.setText(value); }

    public void setProgress(int value) { donutProgress.setProgress(value); }

    public void setProgressTextColor(int value) { donutProgress.setTextColor(value); }
}
