/*
 * On class load, sets the shared BaseActivity font scale override to zero.
 */
package com.melrolix.directbox;

import app.auth2.BaseActivity;
import core.BaseStartActivity;

public class XwStartActivity4DirectBox extends BaseStartActivity
{
    static
    {
        BaseActivity.fontScaleOverride = 0;
    }
}
