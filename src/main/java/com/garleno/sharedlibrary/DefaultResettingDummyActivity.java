/*
 * An activity with no behavior of its own beyond BackwardsCompatibilityActivity.
 */
package com.garleno.sharedlibrary;

import com.garleno.sharedlibrary.backwards_compatibility.BackwardsCompatibilityActivity;

public class DefaultResettingDummyActivity extends BackwardsCompatibilityActivity {
}
