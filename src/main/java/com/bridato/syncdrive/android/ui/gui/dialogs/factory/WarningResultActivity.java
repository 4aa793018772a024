package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

/**
 * A WarningActivity started for a result: OK answers RESULT_OK, back RESULT_CANCELED.
 */
public class WarningResultActivity extends WarningActivity {

    @Override
    protected void onOk() {
        setResult(RESULT_OK);
        finish();
    }
}
