/*
 * Closes as soon as it is created, returning at once without setting a result.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Activity;
import android.os.Bundle;

public class ShareTwitterActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        finish();

    }

}
