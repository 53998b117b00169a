package de.almelor.project.android.xworks.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Plain web view for mail bodies, the print preview and the account chooser message. Unlike
 * XwWidgetWebView it changes no settings, so its users set the client, scrolling and focus.
 */
public class XwWebView extends WebView {

    /**
     * Layout inflation calls this; passing 0 means no default web view style attribute is applied.
     */
    public XwWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XwWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
