/*
 * A mutable holder for one settings entry: a title, an icon drawable and a value string, set
 * together by the constructor and changeable one at a time through the setters.
 */
package com.tallevio.clouditalia.dataclasses;

import android.graphics.drawable.Drawable;

public class SettingsObject {
    private String settingsTitle;
    private Drawable settingsIcon;
    private String settingsValue;

    public SettingsObject(String settingsTitle, Drawable settingsIcon, String settingsValue) {
        this.settingsTitle = settingsTitle;
        this.settingsIcon = settingsIcon;
        this.settingsValue = settingsValue;
    }

    public String getSettingsTitle() {
        return this.settingsTitle;
    }

    public String getSettingsValue() {
        return this.settingsValue;
    }

    public Drawable getSettingsIcon() {
        return this.settingsIcon;
    }

    public void setSettingsTitle(String settingsTitle) {
        this.settingsTitle = settingsTitle;
    }

    public void setSettingsIcon(Drawable settingsIcon) {
        this.settingsIcon = settingsIcon;
    }

    public void setSettingsValue(String settingsValue) {
        this.settingsValue = settingsValue;
    }
}
