package com.bridato.syncdrive.android.ui.feedback;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

/**
 * The check box of a reason row on the cancelled-transfer feedback form.
 */
public class InsertCheckbox extends AppCompatCheckBox {

    public InsertCheckbox(Context context) {
        super(context);
    }

    public InsertCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
