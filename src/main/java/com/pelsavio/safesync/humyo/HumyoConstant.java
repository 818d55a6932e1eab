/*
 * Constants shared by the client: action bit flags that IAddAction tests, server paths and format
 * strings for building request URLs, integer message codes, file-type names, task-extra keys and
 * error codes. The only filled-in structure is ACTION_MAP. The static initializer at the end fills
 * it once when the class is initialised, so lookups from an action name to its bit work as soon as
 * any constant here is first used. The format strings are meant for String.format, with their %s
 * slots filled in the order given next to each.
 */
package com.pelsavio.safesync.humyo;

import java.util.HashMap;

public class HumyoConstant {

	/**
	 * Each action is a distinct power of two, so several can be ORed into one mask and still
	 * tested one by one; this first group uses bits 0 through 8, e.g. LISTDIR is 1, DOWNLOAD is 2
	 * and LINK is 256.
	 */
	public static final int ACTION_LISTDIR = 1;
	public static final int ACTION_DOWNLOAD = 1 << 1;
	public static final int ACTION_DOWNLOADMULTI = 1 << 2;
	public static final int ACTION_OPEN = 1 << 3;
	public static final int ACTION_VIEW = 1 << 4;
	public static final int ACTION_PLAY = 1 << 5;
	public static final int ACTION_EMBED = 1 << 6;
	public static final int ACTION_LISTVERSIONS = 1 << 7;
	public static final int ACTION_LINK = 1 << 8;

	/**
	 * This group starts at bit 16 (65536); RENAME is bit 18 and ERASE is bit 19, so the
	 * declaration order here does not follow the bit order.
	 */
	public static final int ACTION_NEWFOLDER = 1 << 16;
	public static final int ACTION_MOVECOPY = 1 << 17;
	public static final int ACTION_ERASE = 1 << 19;
	public static final int ACTION_RENAME = 1 << 18;
	public static final int ACTION_NEWFILE = 1 << 20;

	/**
	 * Bits 26 and 27 (67108864 and 134217728) hold the two teamspace actions.
	 */
	public static final int ACTION_CREATETEAMSPACE = 1 << 26;
	public static final int ACTION_EDITTEAMSAPCE = 1 << 27;

	/**
	 * Maps each action name string to its bit. It has exactly one key per ACTION_ constant, so get
	 * returns null for any name not listed in the static initializer.
	 */
	public static final HashMap<String, Integer> ACTION_MAP = new HashMap<String, Integer>();

	public static final String PROTOCOL_PREFIX = "https://";
	public static final String SERVER_HOST = "www.safesync.com";
	/**
	 * SERVER_HOST_URL and SERVER_COOKIE_URL are built from the same two parts and so hold equal
	 * strings.
	 */
	public static final String SERVER_HOST_URL = PROTOCOL_PREFIX + SERVER_HOST;
	public static final String SERVER_COOKIE_URL = PROTOCOL_PREFIX + SERVER_HOST;
	public static final String SERVER_DOMAIN = ".safesync.com";
	/**
	 * Has both a leading and a trailing slash, so names can be appended directly, e.g.
	 * SERVER_ROOT_DIR becomes /api/v1/nobinroot.
	 */
	public static final String API_VERSION = "/api/v1/";
	public static final String SERVER_ROOT_DIR = API_VERSION + "nobinroot";
	/**
	 * Unlike API_VERSION, this ends without a slash, so whatever follows must bring its own
	 * leading slash.
	 */
	public static final String SERVER_ROOT_API_URL = PROTOCOL_PREFIX
			+ SERVER_HOST + "/api/v1";

	// sdcard path
	public static final String SDCAED_PATH = "/sdcard/";

	/*
	 * Login Server
	 */
	public static final String LOGIN_PATH = HumyoConstant.API_VERSION
			+ "sessiontoken?email=%s&password=%s&service=mobileclient";
	/**
	 * LOGIN_PATH above is filled by String.format with the email in the first %s and the password
	 * in the second; LOGIN_URL is that path prefixed with protocol and host.
	 */
	public static final String LOGIN_URL = HumyoConstant.PROTOCOL_PREFIX
			+ HumyoConstant.SERVER_HOST + HumyoConstant.LOGIN_PATH;
	/**
	 * Asks for the current account resource, with the columns query limiting the reply to the
	 * http_host field.
	 */
	public static final String ME_URL = HumyoConstant.PROTOCOL_PREFIX
			+ HumyoConstant.SERVER_HOST + API_VERSION
			+ "me?columns=http_host";

	/*
	 * Remote Command
	 */
	public static final String CMD_ONLINE_VIEW = "%s%s";
	/**
	 * CMD_ONLINE_VIEW above simply joins its two arguments; this one appends the create-link query
	 * to the resource path given in its single %s.
	 */
	public static final String CMD_SHARE_LINK = "%s?action=Create&entity=link";
	/**
	 * Protocol and host are already included, so the %s takes only the resource path, e.g. /x
	 * gives the host URL followed by /x?action=Delete.
	 */
	public static final String CMD_SHARE_LINK_DISABLE = HumyoConstant.PROTOCOL_PREFIX
			+ HumyoConstant.SERVER_HOST + "%s?action=Delete";
	/**
	 * Takes two arguments: a host URL first, then a path placed after /api/v1, e.g. a path
	 * /files/a gives the host followed by /api/v1/files/a?columns=shareLinkUri.
	 */
	public static final String CMD_GET_SHARE_LINK = "%s/api/v1%s?columns=shareLinkUri";

	/*
	 * share with me
	 */
	public static final String SHARED_WITH = "sharedwith";
	/**
	 * Resolves to /api/v1/:files:relations; HumyoFile.isShare treats any URI that starts with this
	 * or with TEAMSPACE_URI as shared.
	 */
	public static final String SHAREWITHME_URI = API_VERSION + ":files:relations";

	/*
	 * team space
	 */
	public static final String TEAMSPACE = "teamspaces";
	/**
	 * Resolves to /api/v1/:files:teamspaces; HumyoFile.selfIsTeamSpace needs an exact match with
	 * it, while isShare only checks it as a prefix.
	 */
	public static final String TEAMSPACE_URI = API_VERSION + ":files:"
			+ TEAMSPACE;
	public static final String TEAMSPACE_OWNER = "teamspace owner";
	public static final String TEAMSPACE_VIEWER = "teamspace viewer";
	public static final String TEAMSPACE_EDITOR = "teamspace editor";

	/*
	 * Common LoginFeedback
	 */
	public static final String AUTHORIZATION = "auth";
	public static final String DIR = "dir";
	public static final String LOGIN_TAG = "email";
	public static final String PASSWORD = "password";
	public static final String USERNAME = "name";
	public static final String FILEPATH = "filepath";
	public static final String PERSISTENTLOGING = "persistentLogin";

	public static final String SHARED_PREFERENCES = "preferences";
	/**
	 * This is the four-letter text null, not a Java null; HumyoFile.isHome compares a folder's
	 * parent string against it.
	 */
	public static final String NULL = "null";

	/**
	 * Partial file time
	 */
	public static final String PARTIAL_FILE_TIME = "1970 00:00:00";

	public static final String NO_DATA = "";

	/*
	 * Message for upload and download
	 */
	public static final int MSG_UPLOAD_START = 10;
	public static final int MSG_UPLOAD_PROGRESS = 11;
	public static final int MSG_UPLOAD_FINISH_SUCC = 12;
	public static final int MSG_UPLOAD_FINISH_FAIL = 13;
	public static final int MSG_UPLOAD_FINISH_CANCELLED = 14;

	public static final int MSG_DOWNLOAD_PROGRESS = 5;
	public static final int MSG_DOWNLOAD_FINISH_SUCC = 6;
	/**
	 * Its offline variant MSG_DOWNLOAD_FINISH_FAIL_OFFLINE is 701, following the same pattern as
	 * MSG_LISTDIR_FAIL (4) and its offline code 401.
	 */
	public static final int MSG_DOWNLOAD_FINISH_FAIL = 7;
	public static final int MSG_DOWNLOAD_FINISH_CANCELLED = 8;

	// Offline state
	public static final int MSG_DOWNLOAD_FINISH_FAIL_OFFLINE = 701;

	// start to download file
	public static final int MSG_DOWNLOAD_START = 1005;

	/* Others */
	public static final int MSG_GET_MEDIA_STREAM_SUCC = 41;
	public static final int MSG_GET_MEDIA_STREAM_CANCELLED = 42;
	public static final int MSG_LOGIN_CANCELLED = 43;
	public static final int MSG_LOGIN_FAIL = 2;
	public static final int MSG_LOGIN_FAIL_INVALID_USER_OR_PASSWORD = 44;
	public static final int MSG_LOGIN_SUCC = 1;
	public static final int MSG_LIST_PAGE = 114;

	public static final int MSG_LISTDIR_FAIL = 4;
	// Offline state
	public static final int MSG_LISTDIR_FAIL_OFFLINE = 401;

	public static final int MSG_LISTDIR_SUCC = 3;
	public static final int MSG_LISTDIR_CANCELLED = 2005;
	public static final int MSG_COOKIE_EXPIRED = 40;
	public static final int MSG_JSON_PARSE_ERROR = 18;
	public static final int MSG_NO_ENOUGH_SPACE = 19;

	public static final int MSG_MOVE_SUCC = 20;
	public static final int MSG_MOVE_FAIL = 21;

	public static final int MSG_DELETE_SUCC = 22;
	public static final int MSG_DELETE_FAIL = 23;

	public static final int MSG_CREATE_SUCC = 24;
	public static final int MSG_CREATE_FAIL = 25;

	public static final int RESPONSE_NULL = 53;
	public static final int RESPONSE_EMPTYENTITY = 54;

	/*
	 * Create user
	 */
	public static final int MSG_CREATE_USER_SUCC = 47;
	public static final int MSG_CREATE_USER_FAILED = 49;
	public static final int MSG_CREATE_USER_USER_EXISTED = 45;

	/*
	 * Share link
	 */
	public static final int MSG_SHARE_LINK_SUCC = 32;
	public static final int MSG_SHARE_LINK_FAILED_UNKNOWN = 33;
	public static final int MSG_SHARE_LINK_DISABLE_SUCC = 34;
	public static final int MSG_SHARE_LINK_DISABLE_FAILED_UNKNOWN = 35;
	public static final int MSG_SHARE_LINK_FAILED_EMAIL_NEED_VERIFY = 37;
	public static final int MSG_SHARE_LINK_FAILED_ACCOUNT_EXPIRED = 38;
	public static final int MSG_SHARE_LINK_FAILED_CANCELED_BEFORE = 39;

	public static final int MSG_UPLOAD_INSUFFICIENT_STORAGE = 50;
	
	public static final int MSG_NO_PERMISSION_TO_DO = 51;
	
	public static final int MSG_ACCOUNT_NOT_YET_ACTIVATED = 201;
	public static final int MSG_RefreshFolder = 202;
	public static final int MSG_LOGIN_FAIL_SERVICE_UNAVAILABLE = 203;

	/* Image Message */
	public static final int MSG_IMAGE_LIST_READY = 101;
	public static final int MSG_IMAGE_DELETE_FAIL = 102;
	public static final int MSG_IMAGE_SHARE_SUCCESS = 103;
	public static final int MSG_IMAGE_SHARE_FAIL = 104;
	
	
	public static final int MSG_IMAGE_UNSHARE_SUCCESS = 105;
	public static final int MSG_IMAGE_UNSHARE_FAIL = 106;
	public static final int MSG_IMAGE_UPDATING = 107;
	public static final int MSG_IMAGE_GET_SUCCESS = 108;
	public static final int MSG_IMAGE_OPEN = 109;
	public static final int MSG_CANCELOPENIMAGE = 110;
	public static final int MSG_IMAGE_DELETE = 111;
	public static final int MSG_IMAGE_SHARE = 112;
	public static final int MSG_IMAGE_UNSHARE = 113;	
	
	public static final int OPERATION_CANCEL = 52;
	
	/**
	 * show loading pop
	 */
	public static final int MSG_POPUP_SHOW = 117;	
	/**
	 * hide loading pop
	 */
	public static final int MSG_POPUP_GONE = 118;
	public static final int MSG_IMAGE_UPDATE = 119;
	public static final int MSG_IMAGE_DELETED = 120;
	public static final int MSG_OUT_OF_MEMORY = 121;
	public static final int MSG_NOT_SUPPORT_FORMAT = 122;
	
	//显示数据组合 
	public static final int MSG_ONLINE_SET = 116;
	public static final int MSG_OFFLINE_SET = 115;
		// file type
	public static final String FILETYPE = "filetype";
	/**
	 * File type names are lowercase here; HumyoNode.isImage compares a node's type against IMAGE
	 * ignoring case.
	 */
	public static final String PDF = "pdfdocument";
	public static final String VIDEO = "video";
	public static final String AUDIO = "audio";
	public static final String IMAGE = "image";
	public static final String WEBPAGE = "webpage";
	public static final String MSWORD = "microsoftworddocument";
	public static final String MSPPT = "microsoftpowerpointpresentation";
	public static final String MSEXCEL = "microsoftexcelworkbook";
	public static final String MSACCESS = "microsoftaccessdatabase";
	public static final String ZIP = "archive";
	public static final String TEXT = "text";
	public static final String EXE = "executable";
	public static final String DEFAULT = "default";
	public static final String FLASH = "flash";
	public static final String FOLDER = "folder";
	public static final String FRIEND = "friend";
	public static final String RECFYCLEBINS = "recyclebins";

	/**
	 * 10 * 1024 * 1024 = 10485760 bytes; the product is computed in int, which it fits well
	 * within, before widening to long.
	 */
	public static final long SIZE10M = 10 * 1024 * 1024;
	
	//used for login
	public static final String TERRA_SaaS_APIKey = "YOUR_API_KEY";
	public static final String TERRA_SaaS_VID = "USZ1001001";
	public static final String TERRA_SaaS_PID = "OB30";
	public static final String TERRA_SaaS_SN = "YOUR_SERIAL_NUMBER";
	public static final String TERRA_SaaS_Secret = "YOUR_SECRET";

	public static final String TERRA_SaaS_BASE_URL = "https://uniservice.pelsavio.com/UniService/SAAS/"; 
	
	/**
	 * The base URL ends with a slash, so the GetToken and CreateUser endpoints are formed by plain
	 * concatenation.
	 */
	public static final String TERRA_SaaS_GetToken = TERRA_SaaS_BASE_URL
			+ "GetToken";
	public static final String TERRA_SaaS_CreateUser = TERRA_SaaS_BASE_URL
			+ "CreateUser";
	
	//task extra
	public static final String TSK_UploadFileLocalPath = "TSK_UploadFileLocalPath";
	/**
	 * Each task extra key string is identical to the name of its constant.
	 */
	public static final String TSK_UploadFileRemotePath = "TSK_UploadFileRemotePath";
	public static final String TSK_ResumeTaskFile = "TSK_ResumeTaskFile";	
	public static final String TSK_UploadFileLocalLastModified = "TSK_UploadFileLocalLastModified";
	public static final String TSK_UploadNeedDeleteLocalFile = "TSK_UploadNeedDeleteLocalFile";
	public static final String TSK_UploadTaskAlreadyCancelled = "TSK_UploadTaskAlreadyCancelled";

	public static final String FREE_TRIAL_EXPIRED_PATTERN = "Your free trial expired";
	
	// resume error message begin
	public static final int ERR_AccountExpired = 10018;
	/**
	 * Error codes in this block lie between 10001 and 10034 and are listed by name rather than
	 * value, so check the existing values before adding a new one.
	 */
	public static final int ERR_CreateFolderConfilicted = 10013;
	public static final int ERR_DirNotExist = 10008;
  public static final int ERR_FileAlreadyUploadedCompletelyinServer = 10023;
	public static final int ERR_FileNotFound = 10007;
	public static final int ERR_FileUploadedPartially = 10009;
	public static final int ERR_LocalFileNotExist = 10016;
	public static final int ERR_Network_unreachable = 10021;
	public static final int ERR_NetworkIOException = 10002;
	public static final int ERR_NetSpeedSlowAndFileSizeTooBig = 10020;
	public static final int ERR_NameConflicted = 10011;
	public static final int ERR_Node2DeleteNotFound = 10010;
	public static final int ERR_Node2MoveNotFound = 10012;
	public static final int ERR_ParseJsonException = 10006;
	public static final int ERR_ParentFolderNotExist = 10014;
	public static final int ERR_ResumeFail_LocalFileModified = 10029;
	public static final int ERR_ResumeFail_LocalFileNotExist = 10028;
	public static final int ERR_ResumeUploadLocalFileSmallerThanRemoteFile = 10017;
	public static final int ERR_UNKNOWN = 10032;
	
	public static final int ERR_SHARELINK_FILE_NOT_FOUND = 10024;
	public static final int ERR_SHARELINK_DIR_NOT_FOUND = 10025;
	public static final int ERR_UNSHARELINK_FILE_NOT_FOUND = 10026;
	public static final int ERR_UNSHARELINK_DIR_NOT_FOUND = 10027;
	public static final int ERR_UnknowException = 10001;
	public static final int ERR_UnknownHost = 10019;
	public static final int ERR_UploadFolderNotExist = 10015;
	public static final int ERR_Fodler2ListNotFound = 10031;
	
	
	public static final int ERR_MEDIANOTFOUND = 10033;
	public static final int ERR_NORIGHT2WRITEFILE = 10034;
	// resume error message end
  public static final int ERR_NOT_ACCEPTABLE = 10406;
  /**
   * This code and ERR_NOT_ACCEPTABLE above equal 10000 plus the HTTP status numbers that share
   * their names (406 and 415), and they sit outside the 10001 to 10034 block.
   */
  public static final int ERR_UNSUPPORTED_MEDIA_TYPE= 10415;
  
  //file type
  public static final String ONLINE_AUDIO = "Audio";
  /**
   * These are capitalised, unlike AUDIO and VIDEO above, so a case-sensitive equals against one
   * pair will not match the other.
   */
  public static final String ONLINE_VIDEO = "Video";
  
	static {
		// Runs once during class initialisation, so ACTION_MAP is complete before any other class
		// can read it; keys are case-sensitive camelCase names, e.g. get("moveCopy") gives 131072.
		ACTION_MAP.put("download", ACTION_DOWNLOAD);
		ACTION_MAP.put("downloadMulti", ACTION_DOWNLOADMULTI);
		ACTION_MAP.put("listDir", ACTION_LISTDIR);
		ACTION_MAP.put("listVersions", ACTION_LISTVERSIONS);
		ACTION_MAP.put("open", ACTION_OPEN);
		ACTION_MAP.put("play", ACTION_PLAY);
		ACTION_MAP.put("view", ACTION_VIEW);

		ACTION_MAP.put("newFolder", ACTION_NEWFOLDER);
		ACTION_MAP.put("moveCopy", ACTION_MOVECOPY);
		ACTION_MAP.put("rename", ACTION_RENAME);
		ACTION_MAP.put("erase", ACTION_ERASE);
		ACTION_MAP.put("newFile", ACTION_NEWFILE);

		ACTION_MAP.put("createTeamspace", ACTION_CREATETEAMSPACE);
		ACTION_MAP.put("editTeamspace", ACTION_EDITTEAMSAPCE);

		ACTION_MAP.put("link", ACTION_LINK);
		ACTION_MAP.put("embed", ACTION_EMBED);

	}
}
