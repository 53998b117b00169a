package com.melrolix.directbox;

import core.BaseApplication;

public class XwApp4DirectBox extends BaseApplication
{
    /**
     * Runs when the class is loaded, so the framework sees this activity class before onCreate.
     */
    static
    {
        // Register the activity class used by the framework
        BaseApplication.activityClass = XwActivity4DirectBox.class;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }
}
