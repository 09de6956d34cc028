/*
 * Shows instructions for granting access to the app folder next to an animated slideshow of
 * screenshots. render(), called repeatedly by the parent class while resumed, sets the instruction
 * text and picks the current frame from the time since onResume. Android 11 (API R) and later get
 * one text and a six-frame sequence; older versions get another text and twelve frames. Tapping OK
 * asks StaticApp for the folder permission, and the result that arrives in onActivityResult is
 * passed back to StaticApp before the activity closes.
 */
package com.garleno.sharedlibrary;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class RequestDaFolderPermissionActivity extends PeriodicRenderingActivity {
	TextView instructions;
	ImageView slideshow;
	long slideshowStartTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request_da_folder_permission);

		instructions = findViewById(R.id.instructions);
		slideshow = findViewById(R.id.slideshow);
	}

	// Forward the permission result to StaticApp and close this activity
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		StaticApp.getInstance().onActivityResult(this, requestCode, resultCode, resultIntent);
		finish();
	}

	public void onClickOk(View view) {
		// The outcome of this request comes back through onActivityResult.
		StaticApp.getInstance().requestGarleNoFolderPermission(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarting the clock here makes each return to the activity begin the slideshow at its
		// first frame.
		slideshowStartTime = System.currentTimeMillis();
	}

	@Override
	protected void render() {
		// Both sequences show each frame for 250 ms: 12000 ms over 12 frames, and 6000 ms over 6
		// frames.
		final int slideshowSpeedMillis = 250*48;
		final int secondSlideshowSpeedMillis = 250*24;
		final int numKeyframes = 12;
		final int secondNumKeyframes = 6;
		long currTime = System.currentTimeMillis();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
			instructions.setText(StaticApp.getStr(R.string.request_documents_da_folder_access_instructions,StaticApp.getGarleNoFolderPathRelativeToRoot(),StaticApp.getGarleNoFolderPathRelativeToRoot(),StaticApp.getGarleNoFolderPathRelativeToRoot()));
			// Elapsed time modulo the period, scaled to the frame count with integer division,
			// gives 0 to 5. For example, 4100 ms elapsed gives 4100*6/6000 = 4.
			long imageIndex = ((currTime-slideshowStartTime)%secondSlideshowSpeedMillis)*secondNumKeyframes/secondSlideshowSpeedMillis;
			if (imageIndex == 0) {
				slideshow.setImageResource(R.drawable.rfdap7_1_documents);
			} else if (imageIndex == 1) {
				slideshow.setImageResource(R.drawable.rfdap7_1b_documents);
			} else if (imageIndex == 2) {
				slideshow.setImageResource(R.drawable.rfdap7_2_drone_amplified);
			} else if (imageIndex == 3) {
				slideshow.setImageResource(R.drawable.rfdap7_2b_drone_amplified);
			} else if (imageIndex == 4) {
				slideshow.setImageResource(R.drawable.rfdap7_3_use_this_folder);
			} else if (imageIndex == 5) {
				slideshow.setImageResource(R.drawable.rfdap7_3b_use_this_folder);
			}
		} else {
			instructions.setText(StaticApp.getStr(R.string.request_da_folder_access_instructions,StaticApp.getGarleNoFolderPathRelativeToRoot(),StaticApp.getGarleNoFolderPathRelativeToRoot()));
			// For example, 13000 ms elapsed gives 13000 mod 12000 = 1000, and 1000*12/12000 = 1,
			// the second frame.
			long imageIndex = ((currTime-slideshowStartTime)%slideshowSpeedMillis)*numKeyframes/slideshowSpeedMillis; // Cycle through all slides every slideshowSpeedMillis milliseconds
			if (imageIndex == 0) {
				slideshow.setImageResource(R.drawable.rdafp_1_3dots);
			} else if (imageIndex == 1) {
				slideshow.setImageResource(R.drawable.rdafp_1b_3dots);
			} else if (imageIndex == 2) {
				slideshow.setImageResource(R.drawable.rdafp_2_show_internal_storage);
			} else if (imageIndex == 3) {
				slideshow.setImageResource(R.drawable.rdafp_2b_show_internal_storage);
			} else if (imageIndex == 4) {
				slideshow.setImageResource(R.drawable.rdafp_3_3lines);
			} else if (imageIndex == 5) {
				slideshow.setImageResource(R.drawable.rdafp_3b_3lines);
			} else if (imageIndex == 6) {
				slideshow.setImageResource(R.drawable.rdafp_4_device);
			} else if (imageIndex == 7) {
				slideshow.setImageResource(R.drawable.rdafp_4b_device);
			} else if (imageIndex == 8) {
				slideshow.setImageResource(R.drawable.rdafp_5_folder);
			} else if (imageIndex == 9) {
				slideshow.setImageResource(R.drawable.rdafp_5b_folder);
			} else if (imageIndex == 10) {
				slideshow.setImageResource(R.drawable.rdafp_6_select);
			} else if (imageIndex == 11) {
				slideshow.setImageResource(R.drawable.rdafp_6b_select);
			}
		}
	}
}
