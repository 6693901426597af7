/*
 * Groups integer resource identifiers into nested holder classes by kind: attributes, drawables,
 * integers, layouts, sign-in texts, strings, styleable indices, views and XML. Most fields are
 * constant expressions, which the language copies into the code that uses them. Fields assigned in
 * static blocks are not constant expressions, so callers read their current value at run time.
 * StyleableIds pairs each attribute array with index constants that give each attribute's position
 * in that array.
 */
package com.galmerel.lib;

public final class ResourceIds {
    /**
     * The arrays in StyleableIds hold these same values as literal copies, not references, so
     * changing a value here does not change the matching array entry.
     */
    public static final class AttrIds {
        public static final int buttonSize = 2130772233;
        public static final int circleCrop = 2130772196;
        public static final int colorScheme = 2130772234;
        public static final int imageAspectRatio = 2130772195;
        public static final int imageAspectRatioAdjust = 2130772194;
        public static final int scopeUris = 2130772235;
    }

    /**
     * Drawable ids named by scheme (dark, light), kind (icon, text) and state; the values run
     * consecutively in declaration order.
     */
    public static final class DrawableIds {
        public static final int common_full_open_on_phone = 2130837656;
        public static final int common_google_signin_btn_icon_dark = 2130837657;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837658;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837659;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837660;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837661;
        public static final int common_google_signin_btn_icon_light = 2130837662;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837663;
        public static final int common_google_signin_btn_icon_light_focused = 2130837664;
        public static final int common_google_signin_btn_icon_light_normal = 2130837665;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837666;
        public static final int common_google_signin_btn_text_dark = 2130837667;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837668;
        public static final int common_google_signin_btn_text_dark_focused = 2130837669;
        public static final int common_google_signin_btn_text_dark_normal = 2130837670;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837671;
        public static final int common_google_signin_btn_text_light = 2130837672;
        public static final int common_google_signin_btn_text_light_disabled = 2130837673;
        public static final int common_google_signin_btn_text_light_focused = 2130837674;
        public static final int common_google_signin_btn_text_light_normal = 2130837675;
        public static final int common_google_signin_btn_text_light_pressed = 2130837676;
    }

    /**
     * A lone integer resource id, inlined into callers like the other constant fields.
     */
    public static final class IntegerIds {
        public static final int google_play_services_version = 2131427338;
    }

    /**
     * activity_info, checkboxdlg and fixedheaderscrollview are blank finals set in the static
     * block, so unlike displaytext they are not constant expressions: they cannot label switch
     * cases, and changing them reaches callers without recompiling those callers.
     */
    public static final class LayoutIds {
        public static final int activity_info;
        public static final int checkboxdlg;
        public static final int displaytext = 2130903096;
        public static final int fixedheaderscrollview;

        static {
            activity_info = 2130903069;
            checkboxdlg = 2130903073;
            fixedheaderscrollview = 2130903126;
        }
    }

    /**
     * The two unsuffixed names hold values apart from the suffixed ones, which run consecutively
     * from default to pressed within each scheme.
     */
    public static final class SignInTextIds {
        public static final int common_google_signin_btn_text_dark = 2131493064;
        public static final int common_google_signin_btn_text_dark_default = 2131492938;
        public static final int common_google_signin_btn_text_dark_disabled = 2131492939;
        public static final int common_google_signin_btn_text_dark_focused = 2131492940;
        public static final int common_google_signin_btn_text_dark_pressed = 2131492941;
        public static final int common_google_signin_btn_text_light = 2131493065;
        public static final int common_google_signin_btn_text_light_default = 2131492942;
        public static final int common_google_signin_btn_text_light_disabled = 2131492943;
        public static final int common_google_signin_btn_text_light_focused = 2131492944;
        public static final int common_google_signin_btn_text_light_pressed = 2131492945;
    }

    /**
     * The four alert_dialog ids are assigned in the static block instead of inline, the same split
     * as in LayoutIds, so they are read at run time.
     */
    public static final class StringIds {
        public static final int alert_dialog_no;
        public static final int alert_dialog_ok;
        public static final int alert_dialog_progress;
        public static final int alert_dialog_yes;
        public static final int common_google_play_services_enable_button = 2131165220;
        public static final int common_google_play_services_enable_text = 2131165221;
        public static final int common_google_play_services_enable_title = 2131165222;
        public static final int common_google_play_services_install_button = 2131165223;
        public static final int common_google_play_services_install_text = 2131165224;
        public static final int common_google_play_services_install_title = 2131165225;
        public static final int common_google_play_services_notification_ticker = 2131165226;
        public static final int common_google_play_services_unknown_issue = 2131165227;
        public static final int common_google_play_services_unsupported_text = 2131165228;
        public static final int common_google_play_services_update_button = 2131165229;
        public static final int common_google_play_services_update_text = 2131165230;
        public static final int common_google_play_services_update_title = 2131165231;
        public static final int common_google_play_services_updating_text = 2131165232;
        public static final int common_google_play_services_wear_update_text = 2131165233;
        public static final int common_open_on_phone = 2131165234;
        public static final int common_signin_button_text = 2131165235;
        public static final int common_signin_button_text_long = 2131165236;

        static {
            alert_dialog_no = 2131165240;
            alert_dialog_ok = 2131165241;
            alert_dialog_progress = 2131165242;
            alert_dialog_yes = 2131165243;
        }
    }

    /**
     * Index constants locate an attribute inside its array: LoadingImageView holds the values of
     * imageAspectRatioAdjust, imageAspectRatio and circleCrop in that order, so
     * LoadingImageView_circleCrop = 2 selects the circleCrop id. SignInButton follows declaration
     * order: buttonSize 0, colorScheme 1, scopeUris 2.
     */
    public static final class StyleableIds {
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        /**
         * final fixes only the array reference, so its elements can still be reassigned; the
         * elements are the AttrIds values repeated as literals.
         */
        public static final int[] LoadingImageView = {2130772194, 2130772195, 2130772196};
        public static final int[] SignInButton = {2130772233, 2130772234, 2130772235};
    }

    /**
     * Five view ids (checkBoxInAlertDialog, linearLayoutFixedHeader,
     * linearLayoutScrollViewContentContainer, scrollViewFixedHeaderInternal, webview) get their
     * values in the static block, so they are read at run time instead of being inlined.
     */
    public static final class ViewIds {
        public static final int adjust_height = 2131623992;
        public static final int adjust_width = 2131623993;
        public static final int auto = 2131623971;
        public static final int buttonOk = 2131624128;
        public static final int checkBoxInAlertDialog;
        public static final int dark = 2131624002;
        public static final int icon_only = 2131623999;
        public static final int light = 2131624003;
        /**
         * linearLayoutFixedHeaderRoot, scrollViewFixedHeaderInternal,
         * linearLayoutScrollViewContentContainer and linearLayoutFixedHeader hold consecutive
         * values, with the root lowest.
         */
        public static final int linearLayoutFixedHeader;
        public static final int linearLayoutFixedHeaderRoot = 2131624255;
        public static final int linearLayoutScrollViewContentContainer;
        public static final int none = 2131623954;
        public static final int scrollViewFixedHeaderInternal;
        public static final int standard = 2131624000;
        public static final int textViewText = 2131624129;
        public static final int textViewTitle = 2131624127;
        public static final int webview;
        public static final int wide = 2131624001;

        static {
            checkBoxInAlertDialog = 2131624087;
            linearLayoutFixedHeader = 2131624258;
            linearLayoutScrollViewContentContainer = 2131624257;
            scrollViewFixedHeaderInternal = 2131624256;
            webview = 2131624076;
        }
    }

    public static final class XmlIds {
        public static final int gtm_analytics = 2131099648;
    }
}
