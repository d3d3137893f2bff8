/*
 * Holds int view ids. FeedbackActivity finds its title, send button, chat container and text field
 * with the four feedback ids used there, and PollActivity finds the layout it fills with
 * poll_linear_layout. Those five are set in the static block instead of at their declarations, so
 * under Java's rules they are not compile-time constants, and code reading them gets the value at
 * run time rather than a copy folded in when it was compiled.
 */
package com.drabefen.polli;

public final class ViewIds {
    public static final int action0 = 2131230759;

    public static final int action_bar = 2131230760;

    public static final int action_bar_activity_content = 2131230761;

    public static final int action_bar_container = 2131230762;

    public static final int action_bar_root = 2131230763;

    public static final int action_bar_spinner = 2131230764;

    public static final int action_bar_subtitle = 2131230765;

    public static final int action_bar_title = 2131230766;

    public static final int action_context_bar = 2131230770;

    public static final int action_divider = 2131230771;

    public static final int action_menu_divider = 2131230799;

    public static final int action_menu_presenter = 2131230800;

    public static final int action_mode_bar = 2131230801;

    public static final int action_mode_bar_stub = 2131230802;

    public static final int action_mode_close_button = 2131230803;

    public static final int activity_chooser_view_content = 2131230819;

    public static final int alertTitle = 2131230838;

    public static final int always = 2131230840;

    public static final int beginning = 2131230843;

    public static final int buttonPanel = 2131230851;

    public static final int cancel_action = 2131230852;

    public static final int checkbox = 2131230856;

    public static final int chronometer = 2131230858;

    public static final int collapseActionView = 2131230861;

    public static final int contentPanel = 2131230864;

    public static final int custom = 2131231017;

    public static final int customPanel = 2131231018;

    public static final int decor_content_parent = 2131231020;

    public static final int default_activity_button = 2131231021;

    public static final int disableHome = 2131231033;

    public static final int edit_query = 2131231035;

    public static final int end = 2131231036;

    public static final int end_padder = 2131231037;

    public static final int expand_activities_button = 2131231041;

    public static final int expanded_menu = 2131231042;

    /**
     * Button whose text FeedbackActivity sets from the send-button extra.
     */
    public static final int feedbackButtonSend;

    /**
     * Cast to RelativeLayout by FeedbackActivity, which also casts its parent to ScrollView.
     */
    public static final int feedbackChatContainer;

    public static final int feedbackEditControlsContainer = 2131231050;

    /**
     * Read, trimmed and cleared by FeedbackActivity.onSendFeedback.
     */
    public static final int feedbackEditTextFeedback;

    /**
     * Shows the title taken from the view-title extra.
     */
    public static final int feedbackTextViewTitle;

    public static final int home = 2131231063;

    public static final int homeAsUp = 2131231064;

    public static final int icon = 2131231065;

    public static final int ifRoom = 2131231068;

    public static final int image = 2131231069;

    public static final int info = 2131231070;

    public static final int line1 = 2131231125;

    public static final int line3 = 2131231126;

    public static final int listMode = 2131231127;

    public static final int list_item = 2131231128;

    public static final int media_actions = 2131231133;

    public static final int middle = 2131231135;

    public static final int multiply = 2131231139;

    public static final int never = 2131231182;

    public static final int none = 2131231183;

    public static final int normal = 2131231184;

    public static final int parentPanel = 2131231194;

    /**
     * Cast to LinearLayout by PollActivity.buildForm, which appends the title, the inputs and the
     * submit button to it.
     */
    public static final int poll_linear_layout;

    public static final int progress_circular = 2131231199;

    public static final int progress_horizontal = 2131231200;

    public static final int radio = 2131231201;

    public static final int screen = 2131231208;

    public static final int scrollIndicatorDown = 2131231210;

    public static final int scrollIndicatorUp = 2131231211;

    public static final int scrollView = 2131231212;

    public static final int search_badge = 2131231214;

    public static final int search_bar = 2131231215;

    public static final int search_button = 2131231216;

    public static final int search_close_btn = 2131231217;

    public static final int search_edit_frame = 2131231218;

    public static final int search_go_btn = 2131231219;

    public static final int search_mag_icon = 2131231220;

    public static final int search_plate = 2131231221;

    public static final int search_src_text = 2131231222;

    public static final int search_voice_btn = 2131231223;

    public static final int select_dialog_listview = 2131231224;

    public static final int shortcut = 2131231226;

    public static final int showCustom = 2131231227;

    public static final int showHome = 2131231228;

    public static final int showTitle = 2131231229;

    public static final int spacer = 2131231235;

    public static final int split_action_bar = 2131231236;

    public static final int src_atop = 2131231237;

    public static final int src_in = 2131231238;

    public static final int src_over = 2131231239;

    public static final int status_bar_latest_event_content = 2131231246;

    public static final int submit_area = 2131231249;

    public static final int tabMode = 2131231250;

    public static final int text = 2131231259;

    public static final int text2 = 2131231260;

    public static final int textSpacerNoButtons = 2131231261;

    public static final int time = 2131231268;

    public static final int title = 2131231269;

    public static final int title_template = 2131231271;

    public static final int topPanel = 2131231275;

    public static final int up = 2131231290;

    public static final int useLogo = 2131231291;

    public static final int withText = 2131231295;

    public static final int wrap_content = 2131231296;

    static {
        feedbackButtonSend = 2131231048;
        feedbackChatContainer = 2131231049;
        feedbackEditTextFeedback = 2131231051;
        feedbackTextViewTitle = 2131231052;
        poll_linear_layout = 2131231197;
    }
}
