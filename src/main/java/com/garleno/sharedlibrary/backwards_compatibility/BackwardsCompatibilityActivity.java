/*
 * Empty AppCompatActivity subclass that adds no behaviour for activities to extend.
 */
package com.garleno.sharedlibrary.backwards_compatibility;

import androidx.appcompat.app.AppCompatActivity;

public class BackwardsCompatibilityActivity extends AppCompatActivity
{
    public BackwardsCompatibilityActivity()
    {

    }
}
