package com.melrolix.directbox;

import core.BaseStartActivity;
import core.Settings;

public class XwStartActivity4DirectBox extends BaseStartActivity
{
    static
    {
        // Set again here so the value holds even if this class loads before XwActivity4DirectBox.
        Settings.factor = 0;
    }
}
