/*
 * Forwards a click on any view to the wrapped button through performClick, so that button's own
 * listener runs.
 */
package com.bravator.sdk.cache.view;

import android.view.View;
import android.widget.Button;

final class ButtonClickListener implements View.OnClickListener {

	private final Button	button;

	ButtonClickListener(Button closeButton) {
		button = closeButton;
	}

	@Override
	public final void onClick(View view) {
		button.performClick();
	}
}
