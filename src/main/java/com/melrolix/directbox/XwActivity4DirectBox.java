package com.melrolix.directbox;

import app.auth2.BaseActivity;
import core.Settings;

public class XwActivity4DirectBox extends BaseActivity
{
    @Override
    public Class getActivityClass()
    {
        // The framework launches this start activity class; it must stay in step with the start
        // activity declared for this app.
        return XwStartActivity4DirectBox.class;
    }

    static
    {
        // Framework settings for this app
        Settings.factor = 0;

        // Marks the framework activity as customized for this app before any instance is created.
        BaseActivity.customized = true;
    }
}
