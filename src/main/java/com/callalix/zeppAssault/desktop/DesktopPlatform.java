/*
 * Backs the game's platform interface on the desktop. Every setting read or write goes to one
 * libGDX Preferences store named "zeppAssault", which is opened on first use. Each write is
 * flushed at once, so a value is persisted as soon as it is set. As an InputAdapter it turns
 * Escape into the game's back action, ad calls go to a helper object, and toasts are printed to
 * standard output. The game field must be set before Escape is pressed or an ad is displayed, as
 * the launcher does.
 */
package com.callalix.zeppAssault.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Preferences;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;

import java.util.Locale;

/**
 * The platform's part on the desktop: settings in libGDX Preferences, the system language, toasts
 * on the console, and Escape as the back button.
 */
public class DesktopPlatform extends InputAdapter implements ZeppAssault.AndroidInterface {
    /**
     * Assigned after construction, because the game's constructor needs this platform first;
     * keyDown and displayAd dereference it.
     */
    public ZeppAssault game;
    private final AdStandIn ads = new AdStandIn();
    private Preferences preferences;

    /**
     * Opened lazily rather than in a field initializer, since Gdx.app exists only once the libGDX
     * application is built, which happens after this object is constructed.
     */
    private Preferences prefs() {
        if (preferences == null) preferences = Gdx.app.getPreferences("zeppAssault");
        return preferences;
    }

    @Override
    public boolean keyDown(int keycode) {
        // Any other key returns false, so the event stays unhandled and other processors can take
        // it.
        if (keycode != Input.Keys.ESCAPE) return false;
        // When onBackPressed returns true the application exits; either way Escape counts as
        // handled.
        if (game.onBackPressed()) Gdx.app.exit();
        return true;
    }

    @Override
    public void exitGame() {
        Gdx.app.exit();
    }

    @Override
    public void loadAd() {
        ads.loadAd();
    }

    @Override
    public void displayAd() {
        ads.displayAd(game);
    }

    /**
     * The duration is ignored; every toast becomes one line on standard output.
     */
    @Override
    public void showToast(String message, int duration) {
        System.out.println(message);
    }

    @Override
    public int getSetting(String name, int defaultValue) {
        return prefs().getInteger(name, defaultValue);
    }

    @Override
    public String getSetting(String name, String defaultValue) {
        return prefs().getString(name, defaultValue);
    }

    @Override
    public float getSetting(String name, float defaultValue) {
        return prefs().getFloat(name, defaultValue);
    }

    @Override
    public boolean getSetting(String name, boolean defaultValue) {
        return prefs().getBoolean(name, defaultValue);
    }

    @Override
    public void setSetting(String name, int value) {
        // Flushing on each write puts the value on disk before the next read; the end-of-game test
        // reads level and money back through getSetting.
        prefs().putInteger(name, value).flush();
    }

    @Override
    public void setSetting(String name, String value) {
        prefs().putString(name, value).flush();
    }

    @Override
    public void setSetting(String name, float value) {
        prefs().putFloat(name, value).flush();
    }

    @Override
    public void setSetting(String name, boolean value) {
        prefs().putBoolean(name, value).flush();
    }

    @Override
    public String getLanguage() {
        // Gives the language name spelled in English whatever the locale, e.g. "French" for
        // Locale.FRENCH, which the test harness sets.
        return Locale.getDefault().getDisplayLanguage(Locale.ENGLISH);
    }
}
