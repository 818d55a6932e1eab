package com.pelsavio.safesync;

/**
 * Resource IDs and their associated values
 */
public final class R {

	/**
	 * Resource IDs for the arrays.xml resource file
	 */
	public static final class array {
		/**
		 * Cache size selection list
		 */
		public static final int cache_select = 0x7f060000;
		public static final int pciture_select = 0x7f060001;
		public static final int folder_menu = 0x7f060002;
		public static final int folder_menu_1 = 0x7f060003;
		public static final int thumbnail_folder_menu = 0x7f060004;
		public static final int thumbnail_folder_menu_1 = 0x7f060005;
		/**
		 * File upload selection
		 */
		public static final int upload_select = 0x7f060006;
	}

	/**
	 * Resource IDs for the attrs.xml resource file
	 */
	public static final class attr {
		/**
		 * Label text
		 */
		public static final int text = 0x7f010000;
		/**
		 * Text color
		 */
		public static final int textColor = 0x7f010001;
		/**
		 * Font size
		 */
		public static final int textSize = 0x7f010002;
	}

	/**
	 * Resource IDs for the colors.xml resource file
	 */
	public static final class color {
		public static final int button_text = 0x7f090000;
	}

	/**
	 * Resource IDs for the drawables
	 */
	public static final class drawable {
		public static final int access = 0x7f020000;
		/**
		 * Alert dialog icon
		 */
		public static final int alert_dialog_icon = 0x7f020001;
		/**
		 * Decorative picture
		 */
		public static final int arrow = 0x7f020002;
		public static final int button_n = 0x7f020003;
		public static final int button_p = 0x7f020004;
		public static final int excel = 0x7f020005;
		public static final int exe = 0x7f020006;
		public static final int file = 0x7f020007;
		public static final int flash = 0x7f020008;
		/**
		 * Folder icon
		 */
		public static final int folder = 0x7f020009;
		/**
		 * About icon in menu
		 */
		public static final int ico_about_n = 0x7f02000a;
		/**
		 * Pressed about icon in menu
		 */
		public static final int ico_about_p = 0x7f02000b;
		public static final int ico_create_folder = 0x7f02000c;
		/**
		 * Normal create icon in menu
		 */
		public static final int ico_create_n = 0x7f02000d;
		/**
		 * Pressed create icon in menu
		 */
		public static final int ico_create_p = 0x7f02000e;
		/**
		 * Help icon
		 */
		public static final int ico_help_n = 0x7f02000f;
		/**
		 * Help icon
		 */
		public static final int ico_help_p = 0x7f020010;
		public static final int ico_new_n = 0x7f020011;
		public static final int ico_new_p = 0x7f020012;
		/**
		 * Normal refresh icon
		 */
		public static final int ico_refresh_n = 0x7f020013;
		/**
		 * Pressed refresh icon
		 */
		public static final int ico_refresh_p = 0x7f020014;
		/**
		 * Settings icon
		 */
		public static final int ico_settings_n = 0x7f020015;
		/**
		 * Settings icon
		 */
		public static final int ico_settings_p = 0x7f020016;
		/**
		 * Normal thumbnail preview icon in menu
		 */
		public static final int ico_thumbnail_n = 0x7f020017;
		/**
		 * Pressed thumbnail preview icon in menu
		 */
		public static final int ico_thumbnail_p = 0x7f020018;
		public static final int ico_thumbnail_preview = 0x7f020019;
		/**
		 * Upload icon
		 */
		public static final int ico_upload_n = 0x7f02001a;
		/**
		 * Pressed upload icon
		 */
		public static final int ico_upload_p = 0x7f02001b;
		/**
		 * Default img
		 */
		public static final int icon = 0x7f02001c;
		/**
		 * App icon
		 */
		public static final int icon_app = 0x7f02001d;
		public static final int image = 0x7f02001e;
		public static final int image_bk = 0x7f02001f;
		/**
		 * Design line
		 */
		public static final int line = 0x7f020020;
		public static final int music = 0x7f020021;
		public static final int myfile = 0x7f020022;
		public static final int pdf = 0x7f020023;
		public static final int ppt = 0x7f020024;
		public static final int share_small = 0x7f020025;
		/**
		 * Normal account signin icon
		 */
		public static final int signin_l = 0x7f020026;
		/**
		 * Activated account signin icon
		 */
		public static final int signin_p = 0x7f020027;
		public static final int teamfolder = 0x7f020028;
		public static final int teamfolder_grey = 0x7f020029;
		public static final int text = 0x7f02002a;
		/**
		 * Decorative picture
		 */
		public static final int thumbnail_bg_n = 0x7f02002b;
		/**
		 * Decorative picture
		 */
		public static final int thumbnail_bg_p = 0x7f02002c;
		/**
		 * Decorative picture
		 */
		public static final int title_banner = 0x7f02002d;
		public static final int unknown = 0x7f02002e;
		public static final int video = 0x7f02002f;
		/**
		 * Default web site icon
		 */
		public static final int web = 0x7f020030;
		/**
		 * Normal welcome icon
		 */
		public static final int welcome_l = 0x7f020031;
		/**
		 * Activated welcome icon
		 */
		public static final int welcome_p = 0x7f020032;
		public static final int word = 0x7f020033;
		public static final int zip = 0x7f020034;
	}

	/**
	 * Resource IDs for views
	 */
	public static final class id {
		public static final int Button01 = 0x7f0b002a;
		public static final int about = 0x7f0b0000;
		public static final int ask = 0x7f0b0030;
		public static final int btn_accept = 0x7f0b001c;
		public static final int btn_refuse = 0x7f0b001d;
		public static final int build = 0x7f0b0001;
		public static final int cancel = 0x7f0b0014;
		public static final int check_useproxy = 0x7f0b000a;
		public static final int confirm_password = 0x7f0b000e;
		public static final int copyright_1 = 0x7f0b0003;
		public static final int copyright_2 = 0x7f0b0004;
		public static final int create_newer = 0x7f0b0039;
		public static final int date = 0x7f0b0028;
		public static final int empty = 0x7f0b0018;
		public static final int enter = 0x7f0b0038;
		public static final int eula_link = 0x7f0b001a;
		public static final int eula_view = 0x7f0b0019;
		public static final int first_name = 0x7f0b000f;
		public static final int gallery = 0x7f0b001e;
		public static final int gridview = 0x7f0b0024;
		public static final int group = 0x7f0b003b;
		public static final int icon = 0x7f0b0021;
		public static final int image = 0x7f0b0025;
		public static final int image_name = 0x7f0b001f;
		public static final int index = 0x7f0b0020;
		public static final int indicator = 0x7f0b0034;
		public static final int item = 0x7f0b0027;
		public static final int last_name = 0x7f0b0010;
		public static final int location = 0x7f0b0011;
		public static final int lv_myfile = 0x7f0b002d;
		public static final int lv_myshare = 0x7f0b002f;
		public static final int menu_about = 0x7f0b003d;
		public static final int menu_create_folder = 0x7f0b0040;
		public static final int menu_help = 0x7f0b003e;
		public static final int menu_list_icon = 0x7f0b003c;
		public static final int menu_log_out = 0x7f0b0045;
		public static final int menu_refresh = 0x7f0b0041;
		public static final int menu_set_cache = 0x7f0b0044;
		public static final int menu_set_picture = 0x7f0b0043;
		public static final int menu_upload_file = 0x7f0b003f;
		public static final int myfile_view = 0x7f0b002c;
		public static final int myshare_view = 0x7f0b002e;
		public static final int name = 0x7f0b0017;
		public static final int name_hint = 0x7f0b0016;
		public static final int number = 0x7f0b0002;
		public static final int offline = 0x7f0b0036;
		public static final int ok = 0x7f0b0013;
		public static final int password = 0x7f0b000d;
		public static final int password_edit = 0x7f0b0009;
		public static final int password_view = 0x7f0b0008;
		public static final int percent = 0x7f0b0033;
		public static final int progress = 0x7f0b0037;
		public static final int progressbar = 0x7f0b0032;
		public static final int rememberme = 0x7f0b0029;
		public static final int sb_link = 0x7f0b0015;
		public static final int scrollview = 0x7f0b000b;
		public static final int setting = 0x7f0b0042;
		public static final int share_icon = 0x7f0b0022;
		public static final int size = 0x7f0b0026;
		public static final int subscribe = 0x7f0b0012;
		public static final int support = 0x7f0b0005;
		public static final int text = 0x7f0b0023;
		public static final int title = 0x7f0b0035;
		public static final int tv = 0x7f0b002b;
		public static final int username = 0x7f0b000c;
		public static final int username_edit = 0x7f0b0007;
		public static final int username_view = 0x7f0b0006;
		public static final int webview = 0x7f0b001b;
		public static final int welcome = 0x7f0b0031;
		public static final int wv = 0x7f0b003a;
	}

	/**
	 * Resource IDs for layouts
	 */
	public static final class layout {
		/**
		 * About layout
		 */
		public static final int about = 0x7f030000;
		public static final int alert_dialog_text_entry = 0x7f030001;
		/**
		 * Create account layout
		 */
		public static final int create_account = 0x7f030002;
		public static final int create_folder = 0x7f030003;
		public static final int empty = 0x7f030004;
		/**
		 * End-user license agreement dialog
		 */
		public static final int eula_dialog = 0x7f030005;
		public static final int eula_page = 0x7f030006;
		public static final int file_list = 0x7f030007;
		/**
		 * Thumbnail list
		 */
		public static final int gallery = 0x7f030008;
		/**
		 * Grid item
		 */
		public static final int grid_item = 0x7f030009;
		/**
		 * Grid preview
		 */
		public static final int gridview = 0x7f03000a;
		/**
		 * Thumbnail layout in the list view
		 */
		public static final int icon_and_name = 0x7f03000b;
		public static final int image_and_text_row = 0x7f03000c;
		/**
		 * Login page
		 */
		public static final int login = 0x7f03000d;
		/**
		 * Offline login page
		 */
		public static final int login_offline = 0x7f03000e;
		/**
		 * Main page
		 */
		public static final int main = 0x7f03000f;
		/**
		 * Online files page
		 */
		public static final int myfile = 0x7f030010;
		/**
		 * My sharing page
		 */
		public static final int myshare = 0x7f030011;
		/**
		 * Offline display
		 */
		public static final int offline_ask = 0x7f030012;
		public static final int popup = 0x7f030013;
		/**
		 * File downloading/uploading
		 */
		public static final int progress_dialog = 0x7f030014;
		/**
		 * Main page tab icon
		 */
		public static final int tabindicator = 0x7f030015;
		/**
		 * Title page
		 */
		public static final int title = 0x7f030016;
		/**
		 * Welcome page
		 */
		public static final int welcome = 0x7f030017;
		/**
		 * Web view page
		 */
		public static final int wv = 0x7f030018;
	}

	/**
	 * Resource IDs for menu
	 */
	public static final class menu {
		public static final int localfolder = 0x7f0a0000;
		public static final int login_menu = 0x7f0a0001;
		public static final int main_menu = 0x7f0a0002;
	}

	/**
	 * Resource IDs for raw resources
	 */
	public static final class raw {
		/**
		 * Country list
		 */
		public static final int country = 0x7f050000;
	}

	/**
	 * Resource IDs for strings.xml resource file
	 */
	public static final class string {
		public static final int FileAlreadyUploadedCompletelyinServer = 0x7f070078;
		public static final int LocalFileSmallerThanRemoteFile = 0x7f070077;
		/**
		 * About display
		 */
		public static final int about = 0x7f07003f;
		public static final int accept = 0x7f070003;
		public static final int accept_eula_link = 0x7f070006;
		public static final int account_createed_failed = 0x7f070018;
		public static final int account_createed_sucessful = 0x7f070017;
		public static final int account_exist = 0x7f070016;
		public static final int account_expired = 0x7f07007d;
		public static final int account_invalid = 0x7f07000b;
		public static final int account_not_activated = 0x7f07001c;
		public static final int all_info_needed = 0x7f070015;
		/**
		 * Program name
		 */
		public static final int app_name = 0x7f070000;
		public static final int build_number = 0x7f070041;
		public static final int business_account_link = 0x7f070007;
		public static final int can_not_do_action = 0x7f070052;
		public static final int cancel = 0x7f070002;
		public static final int cancel_download = 0x7f07005d;
		public static final int cancel_upload = 0x7f070075;
		public static final int cannot_download = 0x7f070028;
		public static final int cannot_upload = 0x7f070029;
		/**
		 * Compress picture fail
		 */
		public static final int compress_failed_by_format = 0x7f07001f;
		public static final int compress_failed_by_size = 0x7f070020;
		/**
		 * Compressing picture
		 */
		public static final int compressing = 0x7f07001e;
		/**
		 * Confirm password
		 */
		public static final int confirm_password = 0x7f070009;
		public static final int cookie_expired = 0x7f07007e;
		public static final int copyright_1 = 0x7f070043;
		public static final int copyright_2 = 0x7f070044;
		/**
		 * Create folder menu
		 */
		public static final int create_folder = 0x7f070035;
		public static final int create_newer = 0x7f070008;
		/**
		 * Creating folder
		 */
		public static final int creating_folder = 0x7f07002e;
		public static final int decline = 0x7f070004;
		/**
		 * Delete option
		 */
		public static final int delete = 0x7f07004e;
		/**
		 * Dialog to delete the file
		 */
		public static final int delete_file = 0x7f07004a;
		public static final int delete_file_msg = 0x7f07004b;
		/**
		 * Dialog to delete the folder
		 */
		public static final int delete_folder = 0x7f070049;
		public static final int delete_folder_msg = 0x7f07004c;
		public static final int delete_node_not_found = 0x7f070063;
		/**
		 * Deleting file progress bar dialog
		 */
		public static final int deleting_file = 0x7f070031;
		/**
		 * Deleting folder progress bar dialog
		 */
		public static final int deleting_folder = 0x7f07002f;
		/**
		 * Downloading progress dialog
		 */
		public static final int download_progress = 0x7f070086;
		public static final int email = 0x7f070023;
		public static final int email_is_empty = 0x7f070019;
		public static final int err_dir_not_exist = 0x7f07003b;
		public static final int err_file_not_exist = 0x7f070074;
		public static final int err_file_not_found = 0x7f070059;
		public static final int err_file_upload_not_finished = 0x7f07005a;
		public static final int err_folder_exist = 0x7f07006f;
		public static final int err_folder_not_exist = 0x7f070073;
		/**
		 * List folder failed
		 */
		public static final int err_list_dir = 0x7f070039;
		public static final int err_list_dir_offline = 0x7f07003a;
		public static final int err_media_not_ready = 0x7f070057;
		public static final int err_media_not_support = 0x7f070058;
		public static final int err_name_conflict = 0x7f07005f;
		public static final int err_no_enough_space = 0x7f07007c;
		public static final int err_resume_file_modified = 0x7f07007b;
		public static final int err_resume_file_not_exist = 0x7f07007a;
		public static final int err_server_not_accessible = 0x7f07007f;
		/**
		 * Delete file failed
		 */
		public static final int file_delete_error = 0x7f070061;
		public static final int file_download_error = 0x7f07005b;
		public static final int file_download_error_offline = 0x7f07005c;
		public static final int file_name = 0x7f07003c;
		public static final int file_not_on_server = 0x7f07008d;
		public static final int file_open_error = 0x7f070081;
		public static final int file_open_media = 0x7f070080;
		public static final int file_unsupported = 0x7f070054;
		public static final int file_upload_error = 0x7f070072;
		public static final int file_upload_success = 0x7f070071;
		public static final int first_name = 0x7f070011;
		public static final int first_name_is_invalid = 0x7f07000e;
		/**
		 * Create folder error
		 */
		public static final int folder_create_error = 0x7f07006e;
		/**
		 * Delete folder failed
		 */
		public static final int folder_delete_error = 0x7f070060;
		public static final int folder_name = 0x7f07003d;
		public static final int folder_not_on_server = 0x7f07008e;
		/**
		 * Change folder name fail
		 */
		public static final int folder_rename_error = 0x7f07005e;
		/**
		 * Help information
		 */
		public static final int help = 0x7f070038;
		/**
		 * Invalid account or password
		 */
		public static final int invalid_account_or_password = 0x7f070027;
		public static final int last_name = 0x7f070012;
		public static final int last_name_is_invalid = 0x7f07000f;
		public static final int license_agreement = 0x7f070005;
		/**
		 * List image
		 */
		public static final int list_images = 0x7f070034;
		public static final int loading = 0x7f07002c;
		public static final int location = 0x7f070013;
		public static final int location_choose = 0x7f070014;
		/**
		 * Logout
		 */
		public static final int logout = 0x7f070040;
		public static final int mail_subject = 0x7f070082;
		public static final int name_invalid = 0x7f070053;
		public static final int name_is_invalid = 0x7f07000d;
		public static final int net_error = 0x7f070055;
		public static final int newuser = 0x7f070085;
		/**
		 * No data
		 */
		public static final int no_data = 0x7f070045;
		public static final int no_permission_to_do = 0x7f07008f;
		public static final int no_sdcard = 0x7f070076;
		/**
		 * No thumbnail
		 */
		public static final int no_thumb = 0x7f070046;
		public static final int offline = 0x7f070022;
		/**
		 * Offline text
		 */
		public static final int offline_ask = 0x7f07002a;
		/**
		 * OK
		 */
		public static final int ok = 0x7f070001;
		public static final int olduser = 0x7f070084;
		/**
		 * Options when file is chosen
		 */
		public static final int options = 0x7f07002b;
		public static final int parent_folder_not_exist = 0x7f070070;
		public static final int password_invalid = 0x7f07000c;
		public static final int password_is_empty = 0x7f07001a;
		public static final int password_not_same = 0x7f07000a;
		/**
		 * Picture quality
		 */
		public static final int picture_quality = 0x7f07001d;
		public static final int product_name = 0x7f070021;
		/**
		 * Refresh display
		 */
		public static final int refresh = 0x7f070036;
		/**
		 * Remember password
		 */
		public static final int remember_me = 0x7f070025;
		/**
		 * Rename string in the option menu (folder, file)
		 */
		public static final int rename = 0x7f07004d;
		/**
		 * Change file name
		 */
		public static final int rename_file = 0x7f070048;
		/**
		 * Change folder name
		 */
		public static final int rename_folder = 0x7f070047;
		public static final int rename_node_not_found = 0x7f070062;
		/**
		 * Renaming file progress bar dialog
		 */
		public static final int renaming_file = 0x7f070032;
		/**
		 * Renaming folder progress bar dialog
		 */
		public static final int renaming_folder = 0x7f070030;
		/**
		 * Resume dialog title
		 */
		public static final int resume_dlg_title = 0x7f07008a;
		/**
		 * Interrupted message
		 */
		public static final int resume_dlg_interrupted = 0x7f07008b;
		/**
		 * Resume message
		 */
		public static final int resume_dlg_doyou = 0x7f07008c;
		public static final int server_unavailable = 0x7f070056;
		/**
		 * Cache setting
		 */
		public static final int set_cache = 0x7f07003e;
		/**
		 * Setting display
		 */
		public static final int setting = 0x7f070037;
		/**
		 * Share string in the option menu (folder, file)
		 */
		public static final int share = 0x7f07004f;
		/**
		 * Share file failed
		 */
		public static final int share_fail = 0x7f070064;
		public static final int share_fail_expired = 0x7f07006a;
		public static final int share_fail_not_activated = 0x7f070069;
		/**
		 * Share file not found
		 */
		public static final int share_file_not_found = 0x7f070065;
		/**
		 * Share folder not found
		 */
		public static final int share_folder_not_found = 0x7f070066;
		public static final int share_mail_content = 0x7f070083;
		/**
		 * Login operation string
		 */
		public static final int sign_in = 0x7f070026;
		public static final int subscribe = 0x7f07001b;
		public static final int support = 0x7f070042;
		/**
		 * Unshare string in the option menu (folder, file)
		 */
		public static final int unshare = 0x7f070050;
		/**
		 * Unshare failed
		 */
		public static final int unshare_fail = 0x7f07006d;
		public static final int unshare_fail_again = 0x7f07006c;
		/**
		 * Cancel share file not found
		 */
		public static final int unshare_file_not_found = 0x7f070067;
		/**
		 * Cancel share folder not found
		 */
		public static final int unshare_folder_not_found = 0x7f070068;
		public static final int unshare_success = 0x7f07006b;
		public static final int upload_file = 0x7f070033;
		public static final int upload_file_name = 0x7f070088;
		public static final int upload_insufficient_storage = 0x7f070079;
		public static final int upload_photo = 0x7f070051;
		/**
		 * Uploading progress dialog
		 */
		public static final int upload_progress = 0x7f070087;
		/**
		 * Select upload file
		 */
		public static final int upload_select = 0x7f070089;
		/**
		 * Uploading progress bar dialog
		 */
		public static final int uploading = 0x7f07002d;
		public static final int user_name = 0x7f070010;
		public static final int user_password = 0x7f070024;
	}

	/**
	 * Resource IDs for styles.xml resource file
	 */
	public static final class style {
		public static final int CustomWindowTitleBackground = 0x7f080000;
		public static final int MyTheme = 0x7f080001;
		public static final int arrow_icon = 0x7f08000b;
		public static final int dialog_layout = 0x7f080004;
		public static final int icon_in_list_left = 0x7f080007;
		public static final int list_icon_1 = 0x7f080009;
		public static final int list_layout_1 = 0x7f080008;
		public static final int list_layout_text = 0x7f08000a;
		public static final int list_relative_layout = 0x7f080006;
		public static final int main_layout = 0x7f080003;
		public static final int scroll_style = 0x7f080002;
		public static final int text_content = 0x7f080005;
	}

	/**
	 * Resource IDs for the xml resources under the xml subdirectory
	 */
	public static final class xml {
		/**
		 * Selected login image
		 */
		public static final int login_button_select = 0x7f040000;
		/**
		 * Select about image
		 */
		public static final int menu_about_select = 0x7f040001;
		public static final int menu_create_select = 0x7f040002;
		/**
		 * Seleted help image
		 */
		public static final int menu_help_select = 0x7f040003;
		public static final int menu_list_select = 0x7f040004;
		/**
		 * Selected refresh image
		 */
		public static final int menu_refresh_select = 0x7f040005;
		/**
		 * 设置图片声明
		 */
		public static final int menu_setting_select = 0x7f040006;
		/**
		 * Selected upload
		 */
		public static final int menu_upload_select = 0x7f040007;
		public static final int thumbnail_select = 0x7f040008;
	}

	/**
	 * Resource IDs for styleables for the attrs.xml resource file
	 *
	 * @see #Gallery1_android_galleryItemBackground
	 * @see #LabelView_text
	 * @see #LabelView_textColor
	 */
	public static final class styleable {
		/**
		 * Background of thumbnail items in a Gallery.
		 */
		public static final int[] Gallery1 = { 0x0101004c };
		public static final int Gallery1_android_galleryItemBackground = 0;
		/**
		 * Label text
		 */
		public static final int[] LabelView = { 0x7f010000, 0x7f010001, 0x7f010002 };
		/**
		 * This symbol is the offset where the text
		 * attribute's value can be found in the {@link #LabelView} array.
		 */
		public static final int LabelView_text = 0;
		/**
		 * This symbol is the offset where the textColor
		 * attribute's value can be found in the {@link #LabelView} array.
		 */
		public static final int LabelView_textColor = 1;
		/**
		 * This symbol is the offset where the textSize
		 * attribute's value can be found in the {@link #LabelView}
		 * array.
		 */
		public static final int LabelView_textSize = 2;
	}
}
