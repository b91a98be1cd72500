/*
 * Shared string and number constants: bundle and intent keys, action names, storage display names,
 * file extensions, job type names, HTTP header names and status codes, and photogrammetry image
 * limits. Most are public, but the three environment names are package-private. The only derived
 * values are the two thumbnail extensions, built by concatenation, and the EXTENSIONS array, which
 * lists ten of the extensions.
 */
package net.bririvex.utils;

public class NomadConstants {

  public static final String PROJECT_NAME_KEY = "projectName";

  public static final String SHAREABLE_LINK_PARAM = "shareable_link";

  public static final String KEY_NAVIGATING_BACK = "navigating_back";

  public static final String KEY_DISMISS_MESSAGE = "dismissed";

  public static final String KEY_TITLE = "title";

  public static final String KEY_FILE_NAME = "file_name";

  public static final String KEY_TASK_TYPE = "task_type";

  /**
   * The parameter and component names start with a colon, while the plain action names do not.
   */
  public static final String METADATA_PARAM = ":metadata";

  public static final String MOUNT_ACTION = "mount";

  public static final String MOUNT_COMPONENT = ":mount";

  public static final String UNMOUNT_ACTION = "unmount";

  public static final String VGM_ACTIVITY_CLASS_FULL_NAME =
      "net.bririvex.vgm.VGMViewerActivity";

  public static final String FILENAME_INTENT_EXTRA = "fileName";

  public static final String FILEPATH_INTENT_EXTRA = "filePath";

  public static final String LOCAL_FILE_PATH = "localFilePath";

  public static final String SAVE_DIALOG = "saveDialog";

  public static final String FILEINFO_INTENT_EXTRA = "fileInfo";

  public static final String PDF_EDITING_ALLOWED_INTENT_EXTRA = "pdfEditingAllowed";

  public static final String GOOGLE_DRIVE_NAME = "Google Drive";

  public static final String DROPBOX_NAME = "Dropbox";

  public static final String SHARED_WITH_ME_NAME = "Shared with me";

  public static final String NO_MEDIA_FILE = ".nomedia";

  public static final String TOKEN_PREFIX = "Token";

  public static final String FILE = "file";

  public static final String FOLDER = "folder";

  public static final String QUEUE_SUFFIX = "-queue";

  public static final String INTERNAL_SUFFIX = "-internal";

  public static final String SHAREABLE_LINK_DOT = "&$^";

  public static final String SHAREABLE_LINK_FILE_NAME_SEPARATOR = "(^+=+^)";

  /**
   * Package-private, so visible only inside net.bririvex.utils.
   */
  static final String VCS_PROD_ENV = "PRODUCTION-ENVIRONMENT";

  /**
   * Like the production name, the beta and test environment names are package-private.
   */
  static final String VCS_BETA_ENV = "BETA-ENVIRONMENT";

  static final String VCS_TEST_ENV = "TEST-ENVIRONMENT";

  /**
   * Recognized Bririvex project file extensions.
   */
  public static final String BRIRIVEX_EXT = ".vwx";
  /**
   * StringUtils.buildLocalPathFromAsset swaps a Bririvex asset's extension for this one.
   */
  public static final String VW_3D_PROJECT_EXT = ".vwg";
  public static final String VW_PROJECT_EXT = ".vwxp";
  public static final String VW_WORKSPACE_EXT = ".vwxw";
  public static final String VW_VGX_EXT = ".vgx";
  public static final String PDF_EXT = ".pdf";
  public static final String SNAP_EXT = ".vwsnap";

  /**
   * Four elements are declared further down. Using qualified names makes those forward references
   * legal, and every element is a compile-time constant whose value is inlined, so no slot is
   * null. The list leaves out VW_VGX_EXT, JPG_EXT and JSON_EXT.
   */
  public static final String[] EXTENSIONS = {
      NomadConstants.BRIRIVEX_EXT,
      NomadConstants.VW_PROJECT_EXT,
      NomadConstants.VW_WORKSPACE_EXT,
      NomadConstants.VW_3D_PROJECT_EXT,
      NomadConstants.PDF_EXT,
      NomadConstants.THUMBNAIL_3D_EXT,
      NomadConstants.THUMBNAIL_SHARED_PROJ_EXT,
      NomadConstants.THUMBNAIL_EXT,
      NomadConstants.SNAP_EXT,
      NomadConstants.MEASUREMENT_EXT,
  };

  public static final String THUMBNAIL_EXT = ".png";

  public static final String JPG_EXT = ".jpg";

  /**
   * These are compound extensions: ".vwx" + ".png" gives ".vwx.png", and ".vwxp" + ".png" gives
   * ".vwxp.png".
   */
  public static final String THUMBNAIL_3D_EXT = BRIRIVEX_EXT + THUMBNAIL_EXT;
  public static final String THUMBNAIL_SHARED_PROJ_EXT = VW_PROJECT_EXT + THUMBNAIL_EXT;

  public static final String MEASUREMENT_EXT = ".xml.zip";

  /**
   * Unlike the other extensions here, this value has no leading dot.
   */
  public static final String JSON_EXT = "json";

  public static final String NOT_AVAILABLE = "NA";

  /**
   * Job types.
   */
  public static final String JOB_TYPE_PHOTOGRAMMETRY = "photogram";
  public static final String JOB_TYPE_EXPORT_PDF = "export_pdf";
  public static final String JOB_TYPE_MEASURE = "measure";
  public static final String JOB_TYPE_GENERIC = "generic";
  public static final String JOB_TYPE_DISTILL = "distill";

  /**
   * HTTP headers.
   */
  public static final String COOKIE_HEADER = "Cookie";
  public static final String ACCEPT_LANGUAGE_HEADER = "Accept-Language";
  public static final String AUTHORIZATION_HEADER = "Authorization";

  /**
   * HTTP response codes.
   */
  public static final int RES_OK = 200;
  public static final int RES_CREATED = 201;
  public static final int RES_NO_CONTENT = 204;
  public static final int RES_FOUND = 302;
  public static final int BAD_REQUEST = 400;
  public static final int UNAUTHORIZED = 401;
  public static final int FORBIDDEN = 403;

  public static final int NOT_FOUND = 404;

  /**
   * A relative path, with no leading or trailing slash.
   */
  public static final String MEASURE_JOB_DIR = "workspaces/measure";

  /**
   * Photogrammetry image count limits of 500 and 5, kept beside the job types.
   */
  public static final int MAX_PHOTOGRAMMETRY_IMAGES = 500;
  public static final int MIN_PHOTOGRAMMETRY_IMAGES = 5;
}
