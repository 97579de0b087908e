package com.zenmenix.salat;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of starting the app: Robolectric creates MainActivity from the packaged manifest,
 * resources and assets, and this prints what a user sees first. Run by the README's start command;
 * the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Bridge bridge = (Bridge) shadowOf(web).getJavascriptInterface("Android");
        System.out.println("Salat started: " + activity.getString(R.string.app_name));
        System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("JavaScript interface 'Android': " + (bridge != null ? "registered" : "missing"));
        System.out.println("getState(): " + bridge.getState());
        System.out.println("appInfo(): " + bridge.appInfo());
    }
}
