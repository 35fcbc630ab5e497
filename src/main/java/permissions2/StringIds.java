package permissions2;

/**
 * String resource ids kept as int constants, one per string the permission screens use; each
 * holds the id aapt gives that string in the app's R class.
 */
public final class StringIds {
    public static final int mp_ff2 = jp.gartenia.android.bluelightfilterpro.R.string.mp_ff2;
    public static final int mp_ff3 = jp.gartenia.android.bluelightfilterpro.R.string.mp_ff3;
    public static final int mp_ff4 = jp.gartenia.android.bluelightfilterpro.R.string.mp_ff4;
    public static final int mp_ff5 = jp.gartenia.android.bluelightfilterpro.R.string.mp_ff5;
    public static final int mp_sp3 = jp.gartenia.android.bluelightfilterpro.R.string.mp_sp3;
    public static final int mp_sp4 = jp.gartenia.android.bluelightfilterpro.R.string.mp_sp4;
    public static final int mp_sp11 = jp.gartenia.android.bluelightfilterpro.R.string.mp_sp11;
}
