package permissions2;

/**
 * Layout resource ids kept as int constants, one per layout the permission screens use; each
 * holds the id aapt gives that layout in the app's R class.
 */
public final class LayoutRes {
    public static final int mp_access_dialog = jp.gartenia.android.bluelightfilterpro.R.layout.mp_access_dialog;
    public static final int mp_activity_permission = jp.gartenia.android.bluelightfilterpro.R.layout.mp_activity_permission;
}
