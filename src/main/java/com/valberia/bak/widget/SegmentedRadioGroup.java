/*
 * Gives each radio button in the group a segment background once the layout has been inflated.
 */
package com.valberia.bak.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import com.valberia.bak.R;

public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// This runs after super.onFinishInflate so the children declared in XML already exist;
		// buttons added later in code get no background from here.
		setSegmentBackgrounds();
	}

	/**
	 * With two or more children, the first, inner and last buttons all get segment_radio_middle; a
	 * lone child gets segment_button, and an empty group is left as it is.
	 */
	private void setSegmentBackgrounds() {

		int count = super.getChildCount();
		if (count > 1) {
			super.getChildAt(0).setBackgroundResource(
					R.drawable.segment_radio_middle);
			for (int i = 1; i < count - 1; i++) {
				super.getChildAt(i).setBackgroundResource(R.drawable.segment_radio_middle);
			}
			super.getChildAt(count - 1).setBackgroundResource(
					R.drawable.segment_radio_middle);
		}else if(count==1){
			super.getChildAt(0).setBackgroundResource(
					R.drawable.segment_button);
		}

	}
}
