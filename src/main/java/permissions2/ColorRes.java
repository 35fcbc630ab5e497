package permissions2;

/**
 * Colour resource ids kept as int constants, one per colour the permission screens use; each
 * holds the id aapt gives that colour in the app's R class.
 */
public final class ColorRes {
    public static final int mp_textColor = jp.gartenia.android.bluelightfilterpro.R.color.mp_textColor;
    public static final int mp_textColor16 = jp.gartenia.android.bluelightfilterpro.R.color.mp_textColor16;
}
