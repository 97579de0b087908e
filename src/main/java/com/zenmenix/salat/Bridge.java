/*
 * Exposes native methods to the WebView page. Each @JavascriptInterface method forwards to the
 * MainActivity given at construction, mostly as a service action string plus interval, volume and
 * repeat. Actions that carry no settings fill those three arguments with zeros.
 */
package com.zenmenix.salat;

import android.webkit.JavascriptInterface;

// Thin JS↔native surface exposed to the WebView page. Every method forwards to
// the activity, which updates app-internal state or sends Intents to the service.
public class Bridge {

    private final MainActivity act;

    Bridge(MainActivity act) {
        this.act = act;
    }

    // ------------------------------------------------------------------
    // State read by the page
    // ------------------------------------------------------------------

    // Returns the current state as a single JSON string so the page only needs
    // one round-trip to pick it up.
    @JavascriptInterface
    public String getState() {
        return act.stateJson();
    }

    /**
     * start and update pass the same three values and differ only in the action string the
     * activity sends on.
     */
    @JavascriptInterface
    public void start(int intervalMin, int volume, int repeat) {
        act.sendService(SalatService.ACTION_START, intervalMin, volume, repeat);
    }

    @JavascriptInterface
    public void update(int intervalMin, int volume, int repeat) {
        act.sendService(SalatService.ACTION_UPDATE, intervalMin, volume, repeat);
    }

    @JavascriptInterface
    public void stop() {
        // The zeros only fill the shared sendService signature; this action carries no settings.
        act.sendService(SalatService.ACTION_STOP, 0, 0, 0);
    }

    @JavascriptInterface
    public void pause() {
        act.sendService(SalatService.ACTION_PAUSE, 0, 0, 0);
    }

    @JavascriptInterface
    public void resume() {
        act.sendService(SalatService.ACTION_RESUME, 0, 0, 0);
    }

    @JavascriptInterface
    public void playNow() {
        act.sendService(SalatService.ACTION_PLAY_NOW, 0, 0, 0);
    }

    @JavascriptInterface
    public void stopPlayback() {
        act.sendService(SalatService.ACTION_STOP_PLAYBACK, 0, 0, 0);
    }

    /**
     * The schedule arrives as raw JSON text and is handed to the activity without being parsed
     * here.
     */
    @JavascriptInterface
    public void setSchedule(String json) {
        act.sendSchedule(json);
    }

    @JavascriptInterface
    public void setRecording(String path, String name) {
        act.setRecording(path, name);
    }

    @JavascriptInterface
    public void clearRecording() {
        act.clearRecording();
    }

    @JavascriptInterface
    public boolean isBatteryOptimized() {
        return act.isBatteryOptimized();
    }

    /**
     * JavaScript interface calls arrive on a WebView background thread, so UI work such as the
     * exemption request is posted to the UI thread.
     */
    @JavascriptInterface
    public void requestIgnoreBatteryOptimizations() {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                act.requestBatteryExemption();
            }
        });
    }

    @JavascriptInterface
    public void requestNotificationPermission() {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                act.askNotifPermission();
            }
        });
    }

    /**
     * The version string is a literal, so it does not follow the installed package version on its
     * own.
     */
    @JavascriptInterface
    public String appInfo() {
        // Lightweight identity the page can show without a full state refresh.
        return "{\"version\":\"1.0.5\",\"package\":\"com.zenmenix.salat\",\"native\":true}";
    }
}
