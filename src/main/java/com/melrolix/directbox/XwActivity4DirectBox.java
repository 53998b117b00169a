/*
 * Points the framework's main activity at XwStartActivity4DirectBox and, when the class loads,
 * sets shared BaseActivity flags.
 */
package com.melrolix.directbox;

import app.auth2.BaseActivity;
import app.auth2.MainActivityBase;

public class XwActivity4DirectBox extends MainActivityBase
{
    @Override
    public Class getActivityClass()
    {
        return XwStartActivity4DirectBox.class;
    }

    static
    {
        // Framework settings for this app
        BaseActivity.fontScaleOverride = 0;

        BaseActivity.customized = true;
    }
}
