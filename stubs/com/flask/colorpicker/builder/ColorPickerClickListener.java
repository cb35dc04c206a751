// Stand-in for com.flask.colorpicker.builder.ColorPickerClickListener (the colour picker dialog
// library): the library is not served here; see ColorPickerDialogBuilder.
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface d, int lastSelectedColor, Integer[] allColors);
}
