package permissions2;

/**
 * View ids kept as int constants, one per view the permission screens look up; each holds the id
 * aapt gives that view in the app's R class.
 */
public final class IdRes {
    public static final int access_text = jp.gartenia.android.bluelightfilterpro.R.id.access_text;
    public static final int anim1 = jp.gartenia.android.bluelightfilterpro.R.id.anim1;
    public static final int anim2 = jp.gartenia.android.bluelightfilterpro.R.id.anim2;
    public static final int anim3 = jp.gartenia.android.bluelightfilterpro.R.id.anim3;
    public static final int anim4 = jp.gartenia.android.bluelightfilterpro.R.id.anim4;
    public static final int anim6 = jp.gartenia.android.bluelightfilterpro.R.id.anim6;
    public static final int anim7 = jp.gartenia.android.bluelightfilterpro.R.id.anim7;
    public static final int anim8 = jp.gartenia.android.bluelightfilterpro.R.id.anim8;
    public static final int anim9 = jp.gartenia.android.bluelightfilterpro.R.id.anim9;
    public static final int anim10 = jp.gartenia.android.bluelightfilterpro.R.id.anim10;
    public static final int cancel_btn = jp.gartenia.android.bluelightfilterpro.R.id.cancel_btn;
    public static final int ok_btn = jp.gartenia.android.bluelightfilterpro.R.id.ok_btn;
    public static final int ripple1 = jp.gartenia.android.bluelightfilterpro.R.id.ripple1;
    public static final int ripple2 = jp.gartenia.android.bluelightfilterpro.R.id.ripple2;
    public static final int ripple3 = jp.gartenia.android.bluelightfilterpro.R.id.ripple3;
    public static final int ripple4 = jp.gartenia.android.bluelightfilterpro.R.id.ripple4;
    public static final int ripple6 = jp.gartenia.android.bluelightfilterpro.R.id.ripple6;
    public static final int ripple7 = jp.gartenia.android.bluelightfilterpro.R.id.ripple7;
    public static final int ripple8 = jp.gartenia.android.bluelightfilterpro.R.id.ripple8;
    public static final int ripple9 = jp.gartenia.android.bluelightfilterpro.R.id.ripple9;
    public static final int ripple10 = jp.gartenia.android.bluelightfilterpro.R.id.ripple10;
    public static final int text1 = jp.gartenia.android.bluelightfilterpro.R.id.text1;
    public static final int text1_setsumei = jp.gartenia.android.bluelightfilterpro.R.id.text1_setsumei;
    public static final int text1_title = jp.gartenia.android.bluelightfilterpro.R.id.text1_title;
    public static final int text2 = jp.gartenia.android.bluelightfilterpro.R.id.text2;
    public static final int text2_setsumei = jp.gartenia.android.bluelightfilterpro.R.id.text2_setsumei;
    public static final int text2_title = jp.gartenia.android.bluelightfilterpro.R.id.text2_title;
    public static final int text3 = jp.gartenia.android.bluelightfilterpro.R.id.text3;
    public static final int text3_setsumei = jp.gartenia.android.bluelightfilterpro.R.id.text3_setsumei;
    public static final int text3_title = jp.gartenia.android.bluelightfilterpro.R.id.text3_title;
    public static final int text4 = jp.gartenia.android.bluelightfilterpro.R.id.text4;
    public static final int text4_setsumei = jp.gartenia.android.bluelightfilterpro.R.id.text4_setsumei;
    public static final int text4_title = jp.gartenia.android.bluelightfilterpro.R.id.text4_title;
    public static final int text6 = jp.gartenia.android.bluelightfilterpro.R.id.text6;
    public static final int text6_setsumei = jp.gartenia.android.bluelightfilterpro.R.id.text6_setsumei;
    public static final int text6_title = jp.gartenia.android.bluelightfilterpro.R.id.text6_title;
    public static final int text7 = jp.gartenia.android.bluelightfilterpro.R.id.text7;
    public static final int text7_setsumei = jp.gartenia.android.bluelightfilterpro.R.id.text7_setsumei;
    public static final int text7_title = jp.gartenia.android.bluelightfilterpro.R.id.text7_title;
    public static final int text8 = jp.gartenia.android.bluelightfilterpro.R.id.text8;
    public static final int text8_setsumei = jp.gartenia.android.bluelightfilterpro.R.id.text8_setsumei;
    public static final int text8_title = jp.gartenia.android.bluelightfilterpro.R.id.text8_title;
    public static final int text9 = jp.gartenia.android.bluelightfilterpro.R.id.text9;
    public static final int text9_setsumei = jp.gartenia.android.bluelightfilterpro.R.id.text9_setsumei;
    public static final int text9_title = jp.gartenia.android.bluelightfilterpro.R.id.text9_title;
    public static final int text10 = jp.gartenia.android.bluelightfilterpro.R.id.text10;
    public static final int text10_setsumei = jp.gartenia.android.bluelightfilterpro.R.id.text10_setsumei;
    public static final int text10_title = jp.gartenia.android.bluelightfilterpro.R.id.text10_title;
}
