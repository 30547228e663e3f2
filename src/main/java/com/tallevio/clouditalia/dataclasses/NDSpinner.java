package com.tallevio.clouditalia.dataclasses;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class NDSpinner extends AppCompatSpinner {

	/**
	 * Spinner extension that calls onItemSelected even when the selection is the
	 * same as its previous value
	 */

	public NDSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NDSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NDSpinner(Context context) {
		super(context);
	}

	@Override
	public void setSelection(int position, boolean animate) {

		// Compare before calling super: afterwards the selected position already equals position,
		// so the check would always pass. A different position is reported by the framework, so a
		// manual call would notify twice.
		boolean sameSelected = position == getSelectedItemPosition();
		super.setSelection(position, animate);
		if (sameSelected && getOnItemSelectedListener() != null) {
			// Spinner does not call the OnItemSelectedListener if the same item
			// is selected, so do it manually now
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(),
					position, getSelectedItemId());
		}
	}

	@Override
	public void setSelection(int position) {
		// Same ordering rule as the two-argument overload.
		boolean sameSelected = position == getSelectedItemPosition();
		super.setSelection(position);

		if (sameSelected && getOnItemSelectedListener() != null) {
			// Spinner does not call the OnItemSelectedListener if the same item
			// is selected, so do it manually now
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(),
					position, getSelectedItemId());
		}

	}
}
