package model;

import android.graphics.drawable.Drawable;

/**
 * One row of the app list: a launcher app's icon, label and package with its per-app filter mode
 * (0 none, 1 or 2 a chosen filter). A changed mode is stored by replacing the entry.
 */
public class AppEntry {
    public final Drawable icon;
    public final String label;
    public final int filterMode;
    public final String packageName;

    /**
     * Nothing is checked here. A null icon or label and any mode are kept as given.
     */
    public AppEntry(Drawable icon, String label, int filterMode, String packageName) {
        this.icon = icon;
        this.label = label;
        this.filterMode = filterMode;
        this.packageName = packageName;
    }
}
