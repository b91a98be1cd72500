/*
 * Small text helpers: byte sizes as readable strings, an annotation stamp with the current user's
 * name and local date and time, per-line whitespace trimming, and mapping of an asset to a local
 * file path.
 */
package net.bririvex.utils;

import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.bririvex.genericutils.PathUtilsKt;
import net.bririvex.nomad.app.BririvexApp;
import net.bririvex.nomad.data.FileInfo;
import net.bririvex.nomad.notifications.data.file.Asset;
import net.bririvex.nomad.session.Session;

/**
 * String basic utilities.
 */
public class StringUtils {

  /**
   * Picks the power of the unit given by the truncated logarithm and rounds to a whole number. For
   * 1536 bytes with si false: exp = 1, prefix "K", 1536/1024 = 1.5, and %.0f rounds half up to "2
   * KB". Values below the unit, negatives included, come back as plain bytes.
   */
  public static String humanReadableByteCount(long bytes, boolean si) {
    int unit = si ? 1000 : 1024;
    if (bytes < unit) return bytes + " B";
    int exp = (int) (Math.log(bytes) / Math.log(unit));
    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + "";
    return String.format("%.0f %sB", bytes / Math.pow(unit, exp), pre);
  }

  public static String predefinedMessageForAnnotation(){
    // Produces "[Full Name date time]", using the device locale's date and time formats and the
    // user from Session.INSTANCE.requireUser().
    String authorName = Session
            .INSTANCE
            .requireUser()
            .getFullName();

    Date date = new Date();
    String datetime = "[" + authorName + " " + DateFormat.getDateFormat(BririvexApp.getAppContext()).format(date) + " "
            + DateFormat.getTimeFormat(BririvexApp.getAppContext()).format(date) + "]";
    return datetime;
  }

  public static String trimWhitespaceMultiline(String string) {
    // split drops trailing empty strings, so blank lines at the end vanish, and trim also strips a
    // carriage return left by CRLF endings. For example, "a ", " b" and two empty trailing lines
    // become "a" and "b" joined by one newline.
    final String[] strings = string.split("\n");
    final List<String> trimmedStrings = new ArrayList<>();
    for (String str : strings) {
      trimmedStrings.add(str.trim());
    }
    return TextUtils.join("\n", trimmedStrings);
  }

  /**
   * Bririvex assets map under the internal user directory with their extension replaced by
   * ".vwg". For example, "d/plan.vwx" in storage "s" becomes "<internal>/s/d/plan.vwg". Other
   * assets keep their path under the user files directory.
   */
  public static String buildLocalPathFromAsset(Asset asset) {
    final String storageId = asset.getStorageType();
    String assetRelativePath = asset.getPath();
    String lastPathComponent = PathUtilsKt.getLastPathComponent(assetRelativePath);
    FileInfo.FILETYPE assetType = FileInfoUtils.getFileTypeFromName(lastPathComponent);
    if (assetType == FileInfo.FILETYPE.BRIRIVEX) {
      // clean extension from assetRelativePath.
      assetRelativePath = Paths.internalUserDirectory() + "/" + storageId + "/" + assetRelativePath;
      // Despite its name, this holds the extension's length, not an index. That many characters
      // are cut from the end of the full path, so adding the prefix first does not change the cut.
      int beginningOfExtIndex = FileInfoUtils.getVWFileExtensionByName(lastPathComponent).length();
      String assetName = assetRelativePath.substring(0, assetRelativePath.length() - beginningOfExtIndex);
      assetRelativePath = assetName + NomadConstants.VW_3D_PROJECT_EXT;
    } else {
      assetRelativePath = Paths.userFilesDirectory() + "/" + storageId + "/" + assetRelativePath;
    }
    return assetRelativePath;
  }
}
