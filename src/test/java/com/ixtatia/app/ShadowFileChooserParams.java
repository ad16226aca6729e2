/*
 * A Robolectric shadow for WebChromeClient.FileChooserParams that supplies only parseResult, used
 * by the file-chooser test.
 */
package com.ixtatia.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Sustituto del proveedor de WebView de Android, que Robolectric no tiene: solo parseResult. */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        // It returns a single Uri only for RESULT_OK with data and a data URI; any other result
        // gives null.
        return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
    }
}
