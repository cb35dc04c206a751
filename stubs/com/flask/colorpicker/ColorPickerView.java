// Stand-in for com.flask.colorpicker.ColorPickerView (the colour picker dialog library): the library
// is not served here. Instead of a drawn wheel it shows rows of colour swatches: the initial colour,
// then `density` hues evenly spaced around the colour wheel, and with the lightness slider a row of
// their lighter tints. Tapping a swatch selects it (it gets a border).
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends LinearLayout {

    public enum WHEEL_TYPE { FLOWER, CIRCLE }

    private final List<View> swatches = new ArrayList<>();
    private final List<Integer> colors = new ArrayList<>();
    private int selectedColor;

    public ColorPickerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /** Stand-in only: lays out the swatches; the initial colour comes first and is selected. */
    public void setColors(int initialColor, WHEEL_TYPE wheelType, int density, boolean lightnessSlider) {
        removeAllViews();
        swatches.clear();
        colors.clear();
        LinearLayout row = addRow();
        addSwatch(row, initialColor, wheelType);
        for (int i = 0; i < density; i++) {
            addSwatch(row, Color.HSVToColor(new float[]{360f * i / density, 1f, 1f}), wheelType);
        }
        if (lightnessSlider) {
            row = addRow();
            for (int i = 0; i < density; i++) {
                addSwatch(row, Color.HSVToColor(new float[]{360f * i / density, 0.35f, 1f}), wheelType);
            }
        }
        select(0);
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public Integer[] getAllColors() {
        return new Integer[]{selectedColor};
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        int pad = dp(8);
        row.setPadding(pad, pad, pad, 0);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private void addSwatch(LinearLayout row, int color, WHEEL_TYPE wheelType) {
        final int index = swatches.size();
        View swatch = new View(getContext());
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(wheelType == WHEEL_TYPE.CIRCLE ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        shape.setColor(color);
        swatch.setBackground(shape);
        swatch.setOnClickListener(v -> select(index));
        LayoutParams params = new LayoutParams(0, dp(32), 1f);
        params.setMargins(dp(2), 0, dp(2), 0);
        row.addView(swatch, params);
        swatches.add(swatch);
        colors.add(color);
    }

    private void select(int index) {
        selectedColor = colors.get(index);
        for (int i = 0; i < swatches.size(); i++) {
            ((GradientDrawable) swatches.get(i).getBackground())
                    .setStroke(i == index ? dp(3) : 0, Color.DKGRAY);
        }
    }

    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
