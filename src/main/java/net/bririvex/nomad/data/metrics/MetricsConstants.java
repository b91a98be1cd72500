/*
 * Holds the fixed string names used for analytics: event names for clicks, screens, file and
 * document actions, annotation and measurement work, plus category labels, payload field keys and
 * two multitouch preference keys. It has no methods or state. Other code reads the public static
 * final fields. Each field is a compile-time constant String, so its value is copied into every
 * class that uses it when that class is compiled. Events are told apart only by their string
 * values, so two fields with equal text count as one event wherever the string is compared or
 * stored.
 */
package net.bririvex.nomad.data.metrics;

/**
 * Only static fields are declared, so nothing needs an instance, and the default public
 * constructor makes an object with no data. Changing any value below needs a rebuild of every
 * class that reads it, or those classes keep the old text.
 */
public class MetricsConstants {

    // Tracker clicks
    public static final String SEARCH_BUTTON_CLICKED = "search_button_clicked";
    public static final String PREFERENCES_BUTTON_CLICKED = "preferences_button_clicked";
    public static final String REFRESH_BUTTON_CLICKED = "refresh_button_clicked";
    public static final String FEEDBACK_BUTTON_CLICKED = "feedback_button_clicked";
    public static final String HELP_BUTTON_CLICKED = "help_button_clicked";
    public static final String SIGN_OUT_BUTTON_CLICKED = "sign_out_button_clicked";
    /**
     * Delete, download, process, share and share-link each come as a triple whose values end in
     * _one_file, _multiple_files or _no_files. The constant names say MANY where the values say
     * multiple, so match logged data by the value text.
     */
    public static final String DELETE_BUTTON_CLICKED_ONE_FILE = "delete_button_clicked_one_file";
    public static final String DELETE_BUTTON_CLICKED_MANY_FILES = "delete_button_clicked_multiple_files";
    public static final String DELETE_BUTTON_CLICKED_NO_FILES = "delete_button_clicked_no_files";
    public static final String DOWNLOAD_BUTTON_CLICKED_ONE_FILE = "download_button_clicked_one_file";
    public static final String DOWNLOAD_BUTTON_CLICKED_MANY_FILES = "download_button_clicked_multiple_files";
    public static final String DOWNLOAD_BUTTON_CLICKED_NO_FILES = "download_button_clicked_no_files";
    public static final String PROCESS_BUTTON_CLICKED_ONE_FILE = "process_button_clicked_one_file";
    public static final String PROCESS_BUTTON_CLICKED_MANY_FILES = "process_button_clicked_multiple_files";
    public static final String PROCESS_BUTTON_CLICKED_NO_FILES = "process_button_clicked_no_files";
    /**
     * This one has no file-count suffix, so it is a separate event from all three
     * SHARE_BUTTON_CLICKED_ variants below.
     */
    public static final String SHARE_BUTTON_CLICKED = "share_button_clicked";
    public static final String SHARE_BUTTON_CLICKED_ONE_FILE = "share_button_clicked_one_file";
    public static final String SHARE_BUTTON_CLICKED_MANY_FILES = "share_button_clicked_multiple_files";
    public static final String SHARE_BUTTON_CLICKED_NO_FILES = "share_button_clicked_no_files";
    public static final String SHARE_LINK_BUTTON_CLICKED_ONE_FILE = "share_link_button_clicked_one_file";
    public static final String SHARE_LINK_BUTTON_CLICKED_MANY_FILES = "share_link_button_clicked_multiple_files";
    public static final String SHARE_LINK_BUTTON_CLICKED_NO_FILES = "share_link_button_clicked_no_files";
    /**
     * The value names the integration button, and GOOGLE_DRIVE_BUTTON_CLICKED further down follows
     * the same _integration_button_clicked shape.
     */
    public static final String DROPBOX_BUTTON_CLICKED = "dropbox_integration_button_clicked";
    public static final String SETTINGS_BUTTON_CLICKED = "settings_button_clicked";
    /**
     * The value carries a file_list_ prefix the constant name lacks; USER_ACTION_MENU uses the
     * same prefix.
     */
    public static final String MENU_BUTTON_CLICKED = "file_list_menu_button_clicked";
    public static final String FILE_LONG_PRESSED = "file_long_pressed";
    public static final String DELETE_CLICKED_FROM_CONTEXT_MENU = "delete_clicked_from_context_menu";
    public static final String DELETE_DIALOG_CANCEL_CLICKED = "delete_dialog_cancel_clicked";
    public static final String DOWNLOAD_CLICKED_FROM_CONTEXT_MENU = "download_clicked_from_context_menu";
    public static final String GENERATE_3D_MODEL_CLICKED_FROM_CONTEXT_MENU = "generate_3d_model_clicked_from_context_menu";
    public static final String SHARE_LINK_CLICKED_FROM_CONTEXT_MENU = "share_link_clicked_from_context_menu";
    public static final String SHARE_CLICKED_FROM_CONTEXT_MENU = "share_clicked_from_context_menu";
    public static final String PROCESS_CLICKED_FROM_CONTEXT_MENU = "process_clicked_from_context_menu";

    /**
     * Holds exactly the same text as PHOTOS_TO_3D_OPTION_CLICKED, so in any log or comparison the
     * two are the same event and cannot be told apart by value.
     */
    public static final String CAMERA_OPTION_CLICKED = "photos_to_3d_menu_option_clicked";
    public static final String UPLOAD_PHOTO_MENU_OPTION_CLICKED = "upload_photo_menu_option_clicked";
    public static final String GALLERY_PICKER_BUTTON_CLICKED = "gallery_picker_button_clicked";
    public static final String UPLOAD_PHOTO_BUTTON_CLICKED = "upload_photo_button_clicked";
    public static final String FLASH_BUTTON_CLICKED = "flash_button_clicked";
    public static final String SWITCH_CAMERA_BUTTON_CLICKED = "switch_camera_button_clicked";
    public static final String CAPTURE_PHOTO_BUTTON_CLICKED = "capture_photo_button_clicked";

    // Tracker user activity
    public static final String USER_ACTION_LOGIN = "login";
    /**
     * These short lower-case values, from login through ar, are distinct from every click event
     * name above.
     */
    public static final String USER_ACTION_REGISTER = "register";
    public static final String USER_ACTION_FILE_LIST = "file_list";
    public static final String USER_ACTION_DROPBOX = "dropbox";
    public static final String USER_ACTION_GOOGLE_DRIVE = "google_drive";
    public static final String USER_ACTION_CAMERA = "camera";
    public static final String USER_ACTION_ADDING_FILES = "adding_files";
    public static final String USER_ACTION_SHARE = "share";
    public static final String USER_ACTION_PHOTOS_TO_3D = "photos_to_3d";
    /**
     * Matching code must use the stored spelling, upload_extention, not the spelling in the
     * constant name.
     */
    public static final String USER_ACTION_UPLOAD_EXTENSION = "upload_extention";
    public static final String USER_ACTION_MENU = "file_list_menu";
    public static final String USER_ACTION_MEASURE = "measure";
    public static final String USER_ACTION_DRAWING = "drawing";
    public static final String USER_ACTION_AR = "ar";

    // Login actions
    public static final String LOGIN_OFFLINE = "login_offline";
    /**
     * These two values spell out old_client and disabled_account where the constant names shorten
     * them. With LOGIN_FAIL and LOGIN_FAIL_INCORRECT further down they all begin with login_fail.
     */
    public static final String LOGIN_FAIL_OLD = "login_fail_old_client";
    public static final String LOGIN_FAIL_DISABLE = "login_fail_disabled_account";
    public static final String LOGOUT = "logout";
    /**
     * APP_NAME and APP_VERSION sit among the login events, but their values are plain key names
     * like the payload keys further down, not past-tense event names.
     */
    public static final String APP_NAME = "app_name";
    public static final String APP_VERSION = "app_version";


    // Camera accessing events
    public static final String USER_ALLOWED_CAMERA_PERMISSION = "user_allowed_camera_permission";
    public static final String USER_DENIED_CAMERA_PERMISSION = "user_denied_camera_permission";
    /**
     * The detected and not_detected values differ only by the not_ infix, so a prefix match on
     * multiple_cameras_ catches both.
     */
    public static final String MULTIPLE_CAMERAS_DETECTED = "multiple_cameras_detected";
    public static final String MULTIPLE_CAMERAS_NOT_DETECTED = "multiple_cameras_not_detected";
    public static final String RETAKE_PICTURE_CLICKED = "retake_picture_clicked";

    // Drop box and google drive prompt and intergration
    public static final String USER_CLICKED_NO_ON_DROPBOX_INTEGRATION_PROMPT = "user_clicked_no_on_dropbox_integration_prompt";
    /**
     * The four prompt answers share the shape user_clicked_, then yes or no, then _on_, the
     * service and _integration_prompt, with googledrive written as one word.
     */
    public static final String USER_CLICKED_YES_ON_DROPBOX_INTEGRATION_PROMPT = "user_clicked_yes_on_dropbox_integration_prompt";
    public static final String USER_CLICKED_YES_ON_GOOGLEDRIVE_INTEGRATION_PROMPT = "user_clicked_yes_on_googledrive_integration_prompt";
    public static final String USER_CLICKED_NO_ON_GOOGLEDRIVE_INTEGRATION_PROMPT = "user_clicked_no_on_googledrive_integration_prompt";

    // Share dialog events
    public static final String SHARE_DIALOG_ONE_FILE_SUCCESSFULLY_SHARED = "share_dialog_one_file_successfully_shared";
    /**
     * Success is split by file count, one or multiple, while the two error values are not split,
     * so each error value covers any count.
     */
    public static final String SHARE_DIALOG_MULTIPLE_FILES_SUCCESSFULLY_SHARED = "share_dialog_multiple_files_successfully_shared";
    public static final String SHARE_DIALOG_GENERIC_ERROR = "share_dialog_generic_error";
    public static final String SHARE_DIALOG_MORE_THAN_ONE_ACCOUNT_ERROR = "share_dialog_more_than_one_account_error";

    // Tracker user category string
    public static final String TRACKER_USER_CATEGORY = "USER_ACTION_Android";
    public static final String TRACKER_USER_USE_APP = "USER_USE_APP_Android";

    //Time Zone
    public static final String TIME_ZONE = "time_zone";

    // Saves/Open
    public static final String SAVEDB_DOC = "document_saved_to_dropbox";
    public static final String SAVES3_DOC = "document_saved_to_s3";
    public static final String SAVEGD_DOC = "document_saved_to_google_drive";
    public static final String SAVE_DOC = "document_saved";
    public static final String DOC_DOWNLOAD = "document_downloaded";
    public static final String DOC_DOWNLOAD_S3 = "document_downloaded_from_s3";
    public static final String DOC_DOWNLOAD_DROPBOX = "document_downloaded_from_dropbox";
    public static final String DOC_DOWNLOAD_GOOGLE_DRIVE = "document_downloaded_from_google_drive";
    /**
     * Downloads have five values: the plain one plus four by source. A prefix match on
     * document_downloaded catches all five.
     */
    public static final String DOC_DOWNLOAD_SHARED_WITH_ME = "document_downloaded_from_shared_with_me_folder";
    public static final String DOCS3_OPEN = "document_opened_from_s3";
    public static final String DOCS3_DELETE = "document_deleted_from_s3";
    public static final String FOLDERS3_OPEN = "folder_opened_from_s3";
    public static final String FOLDER_OPEN = "folder_opened";
    public static final String DOCDB_OPEN = "document_opened_from_dropbox";
    public static final String DOCDB_DELETE = "document_deleted_from_dropbox";
    public static final String FOLDERDB_OPEN = "folder_opened_from_dropbox";
    public static final String DOCGD_OPEN = "document_opened_from_google_drive";
    public static final String DOCGD_DELETE = "document_deleted_from_google_drive";
    public static final String FOLDERGD_OPEN = "folder_opened_from_google_drive";
    public static final String PRINT_DOC = "document_printed";
    /**
     * The six viewer values share the prefix document_opened_in_, so one prefix match counts opens
     * across all viewers. It stays separate from the document_opened_from_ source values above.
     */
    public static final String DOC_OPEN_VGX = "document_opened_in_vgx";
    public static final String DOC_OPEN_VWG = "document_opened_in_vwg";
    public static final String DOC_OPEN_PANORAMA = "document_opened_in_panorama_viewer";
    public static final String DOC_OPEN_PDF_VIEWER = "document_opened_in_pdf_viewer";
    public static final String DOC_OPEN_VGM = "document_opened_in_vgm";
    public static final String DOC_OPEN_PREVIEWER = "document_opened_in_previewer";
    public static final String DOC_SELECT = "document_selected";
    public static final String DOC_DELETE = "document_deleted";
    public static final String FOLDER_SHARED_WITH_ME_OPEN = "shared_with_me_folder_opened";

    // Documents saves/cancel events
    public static final String SAVE_CANCELLED = "document_save_cancelled";
    /**
     * NAVIGATED_BACK_AND_CHOSE_NOT_TO_SAVE stores navigated_back_to_file_list_without_saving. That
     * text starts with this value, so a prefix match on navigated_back_to_file_list also catches
     * it.
     */
    public static final String NAVIGATED_BACK_TO_FILE_LIST = "navigated_back_to_file_list";
    public static final String NAVIGATED_BACK_AND_PROMPTED_TO_SAVE = "navigated_back_and_prompted_to_save";
    public static final String NAVIGATED_BACK_AND_CHOSE_TO_SAVE = "navigated_back_and_chose_to_save";
    public static final String NAVIGATED_BACK_AND_CHOSE_NOT_TO_SAVE = "navigated_back_to_file_list_without_saving";
    public static final String SAVE_BUTTON_FROM_PROMPT_CLICKED_NO_ERRORS = "save_button_from_prompt_clicked_and_no_errors";

    // Document forms events
    public static final String SAVE_ERROR_INVALID_CHARACTER = "save_error_invalid_character";
    /**
     * The three rejection values share the save_error_ prefix, and each names one reason: an
     * invalid character, an empty name or an existing name.
     */
    public static final String SAVE_ERROR_EMPTY_FILENAME = "save_error_empty_filename";
    public static final String SAVE_ERROR_FILE_NAME_ALREADY_EXISTS = "save_error_file_name_already_exists";
    public static final String SAVE_BUTTON_CLICKED = "save_button_clicked";
    /**
     * Starts with the full text of SAVE_BUTTON_CLICKED, so a prefix match on that value also
     * counts this event.
     */
    public static final String SAVE_BUTTON_CLICKED_NO_CHANGES = "save_button_clicked_no_changes";

    // Measurements measure event
    public static final String SINGLE_PATH_MEASURED = "single_path_measured";
    public static final String MULTI_PATH_MEASURED = "multi_path_measured";
    public static final String ANGLE_MEASURED = "angle_measured";

    //Files errors
    public static final String FILE_DOWNLOAD_CANCELLED = "file_download_cancelled";
    /**
     * The stored value adds button and _and_prompt_displayed to what the constant name says, so
     * search by the value when tracing it.
     */
    public static final String EMAIL_CLICKED_AND_PROMPT_DISPLAYED = "email_button_clicked_and_prompt_displayed";
    public static final String REGISTRATION_FAILED = "registration_failed";

    // Tracker server
    public static final String BACKEND_SERVER = "server";

    //Custom Analytics identifier
    public static final String EVENT = "event";
    public static final String EVENT_CATEGORY = "category";
    public static final String USER_NAME = "user_name";
    public static final String TIMESTAMP = "timestamp";
    public static final String LOCALE = "locale";
    public static final String VENDOR_ID = "vendor_id";
    public static final String SCREEN_RESOLUTION = "screen_resolution";
    public static final String MODEL = "model";
    public static final String LANGUAGE = "language";
    /**
     * IP_ADDRESS is stored as ip, and OPERATING_SYSTEM and its version as os and os_version, so
     * records built with these keys show the short names.
     */
    public static final String IP_ADDRESS = "ip";
    public static final String SERVICE_PROVIDER = "service_provider";
    public static final String MANUFACTURER = "manufacturer";
    public static final String OPERATING_SYSTEM = "os";
    public static final String OPERATING_SYSTEM_VERSION = "os_version";
    public static final String USER_AGENT = "user_agent";
    public static final String LOCATION = "location";

    //Document not saved and canncel share dialog action
    public static final String SHARE_PROMPT_CANCELLED = "share_prompt_cancelled";
    /**
     * The saved and not-saved values differ only by the not_ infix, and SHARE_PROMPT_CANCELLED
     * above is a third, separate value.
     */
    public static final String DOCUMENT_SAVED_BEFORE_SHARING = "document_saved_before_sharing";
    public static final String DOCUMENT_NOT_SAVED_BEFORE_SHARING = "document_not_saved_before_sharing";

    // Navigation drawer fragment events
    public static final String REGISTRATION_SUCCESSFUL = "registration_successful";
    public static final String REGISTER_FORM_VALIDATION_FAILED = "register_form_validation_failed";
    /**
     * Value is selection_selected. It matches the tool values further down, which drop the word
     * tool and end in _selected.
     */
    public static final String SELECTION_TOOL_SELECTED = "selection_selected";

    // Navigation drawer fragment events 2
    public static final String LOGIN_SUCCESS = "login_success";
    public static final String LOGIN_FAIL = "login_fail";
    /**
     * LOGIN_FAIL is a prefix of this value and of the old-client and disabled-account values
     * higher up, so a prefix match on login_fail counts all four failure values.
     */
    public static final String LOGIN_FAIL_INCORRECT = "login_fail_incorrect_username_or_password";
    /**
     * The three automatic login values differ only in their last word: vw, google or facebook.
     */
    public static final String AUTOMATIC_LOGIN_VW = "automatic_login_vw";
    public static final String AUTOMATIC_LOGIN_GOOGLE = "automatic_login_google";
    public static final String AUTOMATIC_LOGIN_FACEBOOK = "automatic_login_facebook";
    public static final String HOME_BUTTON_CLICKED = "home_button_clicked";

    // File list menu fragment events
    public static final String SHOW_ALL_FILES_CLICKED = "show_all_files_clicked";
    /**
     * The two filter choices, all files or PDF only, are each their own value.
     */
    public static final String SHOW_PDF_FILES_ONLY_CLICKED = "show_pdf_files_only_clicked";
    public static final String ABOUT_BUTTON_CLICKED = "about_button_clicked";



    // Authentication and connectivity events
    public static final String AUTHENTICATION_LINK_NEEDED = "authentication_link_needed";
    public static final String INTERNET_BACK_ONLINE = "internet_back_online";
    public static final String INTERNET_WENT_OFFLINE = "internet_went_offline";

    //OpenGL events
    public static final String MULTI_FINGER_PAN_OR_ZOOM = "multi_finger_pan_or_zoom";
    /**
     * Double tap has separate in and out values. The multi-finger value covers pan and zoom
     * together and does not say which happened.
     */
    public static final String DOUBLE_TAP_ZOOM_IN = "double_tap_zoom_in";
    public static final String DOUBLE_TAP_ZOOM_OUT = "double_tap_zoom_out";

    //Account Dialog Events
    public static final String CHANGE_PASSWORD_BUTTON_CLICKED = "change_password_button_clicked";
    public static final String FORGOT_PASSWORD_BUTTON_CLICKED = "forgot_password_button_clicked";
    public static final String OPEN_CLOUD_ACCOUNT_BUTTON_CLICKED = "open_cloud_account_button_clicked";
    /**
     * Listed under account dialog events, but its value has the same _integration_button_clicked
     * shape as DROPBOX_BUTTON_CLICKED.
     */
    public static final String GOOGLE_DRIVE_BUTTON_CLICKED = "google_drive_integration_button_clicked";

    //OpengGl events
    public static final String PAGE_CHANGED_FROM_FINGER_SWIPE = "page_changed_from_finger_swipe_gesture";
    /**
     * Both page_changed_from_ values share that prefix, so one prefix match counts page changes
     * from a swipe or from the thumbnail view.
     */
    public static final String PAGE_CHANGED_FROM_THUMBNAIL_VIEW = "page_changed_from_thumbnail_view";
    public static final String PAGE_THUMBNAIL_TAB_OPENED = "page_thumbnail_tab_opened";
    public static final String PAGE_THUMBNAIL_TAB_CLOSED = "page_thumbnail_tab_closed";

    // Context menu events
    public static final String CONTEXT_MENU_BUTTON_CLICKED = "context_menu_button_clicked";
    public static final String CONTEXT_MENU_CANCELLED = "context_menu_cancelled";

    // Tool selection events
    public static final String MEASURE_TOOL_SELECTED = "measure_selected";
    /**
     * Angle and path tools keep the measure_ prefix. A prefix match on measure_ matches these,
     * MEASURE_TOOL_SELECTED and the measure_ workflow values at the end of the class.
     */
    public static final String ANGLE_TOOL_SELECTED = "measure_angle_selected";
    public static final String MEASURE_PATH_TOOL_SELECTED = "measure_path_selected";
    public static final String PEN_TOOL_SELECTED = "pen_selected";
    public static final String LINE_TOOL_SELECTED = "line_selected";
    public static final String TEXT_TOOL_SELECTED = "text_selected";
    public static final String RECTANGLE_TOOL_SELECTED = "rectangle_selected";
    public static final String ELLIPSE_TOOL_SELECTED = "ellipse_selected";
    public static final String REDLINE_TOOL_SELECTED = "redline_selected";

    // Annotations events
    public static final String FONT_SIZE_CHANGED = "font_size_changed";
    public static final String TEXT_ANNOTATION_CREATED = "text_annotation_created";
    public static final String ANNOTATION_EDIT_CLICKED = "annotation_edit_button_clicked";
    public static final String TEXT_EDIT_CANCEL_CLICKED = "text_edit_cancel_clicked";
    public static final String TEXT_EDIT_CHANGE_BG_COLOR = "text_edit_change_bg_color_clicked";
    public static final String TEXT_EDIT_CHANGE_TEXT_COLOR = "text_edit_change_text_color_clicked";
    public static final String TEXT_EDIT_DONE_CLICKED = "text_edit_done_clicked";
    /**
     * DONE_BUTTON_CLICKED and EDIT_BUTTON_CLICKED have no annotation prefix, unlike
     * ANNOTATION_EDIT_CLICKED, whose value is annotation_edit_button_clicked.
     */
    public static final String DONE_BUTTON_CLICKED = "done_button_clicked";
    public static final String EDIT_BUTTON_CLICKED = "edit_button_clicked";

    /**
     * Creation values use the kind followed by _annotation_created. Pen, line, rectangle, ellipse
     * and redline match tool values above, and text creation is TEXT_ANNOTATION_CREATED.
     */
    public static final String PEN_ANNOTATION_CREATED = "pen_annotation_created";
    public static final String LINE_ANNOTATION_CREATED = "line_annotation_created";
    public static final String RECTANGLE_ANNOTATION_CREATED = "rectangle_annotation_created";
    public static final String ELLIPSE_ANNOTATION_CREATED = "ellipse_annotation_created";
    public static final String REDLINE_ANNOTATION_CREATED = "redline_annotation_created";

    public static final String ANNOTATION_SELECTED = "annotation_selected";
    public static final String TEXT_ANNOTATION_SELECTED = "text_annotation_selected";
    /**
     * The constant names say USED while the values are annotation_ with a past-tense verb: undone,
     * edited or deleted.
     */
    public static final String UNDO_USED = "annotation_undone";
    public static final String EDIT_USED = "annotation_edited";
    public static final String DELETE_USED = "annotation_deleted";

    public static final String ANNOTATION_MOVED = "annotation_moved";
    public static final String TEXT_ANNOTATION_MOVED = "text_annotation_moved";
    /**
     * This value begins with measurement_, not measure_, so a prefix match on measure_ leaves it
     * out.
     */
    public static final String MEASUREMENT_HANDLER_MOVED = "measurement_handler_moved";

    public static final String ANNOTATION_RESIZED = "annotation_resized";
    public static final String TEXT_ANNOTATION_RESIZED = "text_annotation_resized";

    public static final String SHOW_SNAP_POINTS_TOGGLED_ON = "show_snap_points_toggled_on";
    public static final String SHOW_SNAP_POINTS_TOGGLED_OFF = "show_snap_points_toggled_off";

    /**
     * The value reads text_annotation_changed, not text_edited, so search by the value when
     * tracing this event.
     */
    public static final String TEXT_EDITED = "text_annotation_changed";
    /**
     * Colour picker done values split four ways, background or text colour, changed or not, and
     * cancel has its own fifth value.
     */
    public static final String COLOR_PICKER_BG_COLOR_CHANGED = "color_picker_done_clicked_bg_color_changed";
    public static final String COLOR_PICKER_TEXT_COLOR_CHANGED = "color_picker_done_clicked_text_color_changed";
    public static final String COLOR_PICKER_BG_COLOR_NOT_CHANGED = "color_picker_done_clicked_bg_color_not_changed";
    public static final String COLOR_PICKER_TEXT_COLOR_NOT_CHANGED = "color_picker_done_clicked_text_color_not_changed";
    public static final String COLOR_PICKER_CANCEL_CLICKED = "color_picker_cancel_clicked";

    // Feedback events
    public static final String FEEDBACK_PRAISE_SELECTED = "feedback_praise_selected";
    public static final String FEEDBACK_QUESTION_SELECTED = "feedback_question_selected";
    public static final String FEEDBACK_PROBLEM_SELECTED = "feedback_problem_selected";
    public static final String FEEDBACK_IDEA_SELECTED = "feedback_idea_selected";
    public static final String FEEDBACK_SEND_BUTTON_CLICKED = "feedback_send_button_clicked";
    /**
     * feedback_sent_ is a shared prefix of the successful and unsuccessful outcomes, so one prefix
     * match counts both.
     */
    public static final String FEEDBACK_SENT_SUCCESSFULLY = "feedback_sent_successfully";
    public static final String FEEDBACK_SENT_UNSUCCESSFULLY = "feedback_sent_unsuccessfully";
    public static final String FEEDBACK_DIALOG_CLOSED = "feedback_dialog_closed";

    /**
     * A third category label, stored with the spelling STATICS exactly as shown, so any match must
     * use that text.
     */
    public static final String TRACKER_STATICS_CATEGORY = "STATICS_ACTION_Android";

    // Multitouch settings keys
    public static final String INVERT_X_AXIS_PREFERENCE = "INVERT_X_AXIS_PREFERENCE";
    public static final String INVERT_Y_AXIS_PREFERENCE = "INVERT_Y_AXIS_PREFERENCE";

    /**
     * Same text as CAMERA_OPTION_CLICKED near the top; changing one without the other would turn
     * them into distinct events.
     */
    public static final String PHOTOS_TO_3D_OPTION_CLICKED = "photos_to_3d_menu_option_clicked";
    public static final String PHOTOS_TO_3D_PICTURE_TAKEN = "photos_to_3d_picture_taken";
    public static final String PHOTOS_TO_3D_ILLEGAL_PICTURE_NUMBER_DIALOG_SHOWN = "photos_to_3d_illegal_picture_number_dialog_shown";
    public static final String PHOTOS_TO_3D_START_UPLOAD = "photos_to_3d_start_upload";
    public static final String PHOTOS_TO_3D_OFFLINE_DIALOG_SHOWN = "photos_to_3d_offline_dialog_shown";
    public static final String PHOTOS_TO_3D_START_JOB_DIALOG_SHOWN = "photos_to_3d_start_job_dialog_shown";
    /**
     * The dialog answers do not repeat their constant names: POSITIVE stores
     * photos_to_3d_start_job and NEGATIVE stores photos_to_3d_cancel_job. START_JOB_LATER starts
     * with the POSITIVE text, so a prefix match on it also catches the later choice.
     */
    public static final String PHOTOS_TO_3D_START_JOB_DIALOG_POSITIVE = "photos_to_3d_start_job";
    public static final String PHOTOS_TO_3D_START_JOB_DIALOG_NEGATIVE = "photos_to_3d_cancel_job";
    public static final String PHOTOS_TO_3D_START_JOB_LATER = "photos_to_3d_start_job_later";

    /**
     * This value and the back-from-preview value have no photos_to_3d_ prefix, so grouping by that
     * prefix leaves them out.
     */
    public static final String JOB_PROCESSING_FAILED = "job_processing_failed";
    public static final String BACK_FROM_PHOTO_PREVIEW_BUTTON_CLICKED = "back_from_photo_preview_button_clicked";
    /**
     * The four AR values share the ar_ prefix, and the two file-open values split by vgx or any
     * other file.
     */
    public static final String AR_VIEWER_MODEL_PLACED = "ar_viewer_model_placed";
    public static final String AR_VIEWER_SCREENSHOT_TAKEN = "ar_viewer_screenshot_taken";
    public static final String AR_FILE_OPEN_VGX = "ar_file_open_vgx";
    public static final String AR_FILE_OPEN_OTHER = "ar_file_open_other";

    //Measure events
    public static final String MEASURE_ROOM_WORKFLOW_CHOSEN = "measure_room_workflow_chosen";
    public static final String MEASURE_CLOUD_JOB_STARTED = "measure_cloud_job_started";
    public static final String MEASURE_PDF_GENERATED = "measure_pdf_generated";
    public static final String MEASURE_IMAGE_GENERATED = "measure_image_generated";
    public static final String MEASURE_MEASUREMENT_SAVED = "measure_measurement_saved";
    public static final String MEASURE_MEASUREMENT_VIEWED = "measure_measurement_viewed";
    public static final String MEASURE_PROJECT_CREATED = "measure_project_created";
    public static final String MEASURE_3D_POLYGON_WORKFLOW_CHOSEN = "measure_3d_polygon_workflow_chosen";

}
