/*
 * A CardView that adds nothing, only passing context and XML attributes on.
 */
package com.lanvetix.android.grid;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

public class GridCard extends CardView {

	public GridCard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
