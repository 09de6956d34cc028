/*
 * Gives subclasses a render() hook driven by a repeating task that is built in onCreate, started
 * in onResume and stopped in onPause, so rendering runs only between those two callbacks. A static
 * helper also sets a view's margins.
 */
package com.garleno.sharedlibrary;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.garleno.sharedlibrary.backwards_compatibility.BackwardsCompatibilityActivity;

public abstract class PeriodicRenderingActivity extends BackwardsCompatibilityActivity {
	protected abstract void render();
	private Task renderingTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// call render() every 50 ms while the activity is resumed
		renderingTask = new Task(50) {
			@Override
			protected void task() {
				PeriodicRenderingActivity.this.render();
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		renderingTask.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		renderingTask.stop();
	}

	/**
	 * Only views whose layout params carry margins are changed; any other view is left as is.
	 * requestLayout makes the new margins take effect.
	 */
	public static void setMargins(View v, int l, int t, int r, int b) {
		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			p.setMargins(l, t, r, b);
			v.requestLayout();
		}
	}
}
