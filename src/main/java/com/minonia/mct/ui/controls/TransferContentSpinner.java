package com.minonia.mct.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/**
 * Spinner of transfer time spans: shows the labels of one array and gives the value of the other
 * (a number of days, 0 for everything) for the chosen row.
 */
public class TransferContentSpinner extends Spinner {

	private int[] values = new int[0];

	public TransferContentSpinner(Context context) {
		super(context);
	}

	public TransferContentSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEntries(Context context, int labelsRes, int valuesRes) {
		values = context.getResources().getIntArray(valuesRes);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context,
				android.R.layout.simple_spinner_item, context.getResources().getTextArray(labelsRes));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(adapter);
	}

	public int getSelectedTimeSpan() {
		int position = getSelectedItemPosition();
		return position >= 0 && position < values.length ? values[position] : 0;
	}
}
