/*
 * Maps names to fixed int values, one field per line, for code that refers to them by field name,
 * with no methods or mutable state. Each field is a compile-time constant, so readers have the
 * value copied in when they compile, and a change here reaches them only once they are recompiled.
 */
package app.res.common;

final public class CommonDrawables {
    public static final int common_full_open_on_phone = 2131165289;
    public static final int common_google_signin_btn_icon_dark = 2131165290;
    public static final int common_google_signin_btn_icon_dark_focused = 2131165291;
    public static final int common_google_signin_btn_icon_dark_normal = 2131165292;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131165293;
    public static final int common_google_signin_btn_icon_disabled = 2131165294;
    public static final int common_google_signin_btn_icon_light = 2131165295;
    public static final int common_google_signin_btn_icon_light_focused = 2131165296;
    public static final int common_google_signin_btn_icon_light_normal = 2131165297;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131165298;
    public static final int common_google_signin_btn_text_dark = 2131165299;
    public static final int common_google_signin_btn_text_dark_focused = 2131165300;
    public static final int common_google_signin_btn_text_dark_normal = 2131165301;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131165302;
    public static final int common_google_signin_btn_text_disabled = 2131165303;
    public static final int common_google_signin_btn_text_light = 2131165304;
    public static final int common_google_signin_btn_text_light_focused = 2131165305;
    public static final int common_google_signin_btn_text_light_normal = 2131165306;
    public static final int common_google_signin_btn_text_light_normal_background = 2131165307;
    /**
     * The values jump from 2131165307 to 2131165318 here, and 2131165308 through 2131165312 belong
     * to DrawableResources, so code must not find an entry by its offset from the first value.
     */
    public static final int googleg_disabled_color_18 = 2131165318;
    public static final int googleg_standard_color_18 = 2131165319;
}
