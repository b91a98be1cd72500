/*
 * FileInfo subtype for local files whose path ends in .vwg or .vwx.png. setNonCommonFields works
 * out the display name from the local files database, or by turning a trailing .vwg into .vwx. It
 * takes the modification dates from the stored server date, or from the file's own timestamp, and
 * records the file size. It then parses the path, with .vwg swapped for the native extension, to
 * get storage type, storage prefix, folder prefix and resource URI. Parcel handling adds nothing
 * beyond what the superclass does.
 */
package net.bririvex.nomad.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Date;

import kotlin.Pair;

import net.bririvex.ResourceUriComposer;
import net.bririvex.nomad.database.LocalFilesDataSource;
import net.bririvex.utils.FileInfoUtils;
import net.bririvex.utils.FileType;
import net.bririvex.utils.LocalPathParser;
import net.bririvex.utils.Paths;

public class VwxFileInfo extends FileInfo {

    /**
     * Rebuilds instances through the private Parcel constructor, which hands everything to
     * FileInfo.
     */
    public static final Parcelable.Creator<VwxFileInfo> CREATOR = new Parcelable.Creator<VwxFileInfo>() {
        @Override
        public VwxFileInfo createFromParcel(Parcel source) {
            return new VwxFileInfo(source);
        }

        @Override
        public VwxFileInfo[] newArray(int size) {
            return new VwxFileInfo[size];
        }
    };

    public VwxFileInfo() {
    }

    @Override
    protected void setNonCommonFields(boolean isRelated, LocalFilesDataSource localFilesDatabaseService) {
        String fileName = getName();
        String filePath = getLocalFilePath();
        // The name is settled first because the server-date lookup below uses it as part of its
        // key.
        fileName = recreateFileNameByLocalPath(localFilesDatabaseService, filePath, fileName);
        Date serverDate = localFilesDatabaseService.getServerLastModifiedOrDefault(
                Paths.getPathCorrectCase(filePath), fileName);
        // The server date is stored as returned, even when it is null or the default; only the
        // last and local dates fall back below.
        setServerModDate(serverDate);
        File localFile = new File(filePath);
        // Without a real server date, both dates come from File.lastModified, which is 0 for a
        // missing file.
        if (serverDate == null || serverDate.equals(LocalFilesDataSource.DEFAULT_SERVER_DATE)) {
            serverDate = new Date(localFile.lastModified());
        }
        // File.length returns 0 for a missing file, and has3dProject relies on this size.
        setFullSize(localFile.length());
        setLastModDate(serverDate);
        setLocalModDate(serverDate);
        String vwxLocalFilePath;
        // An internal path is first mapped to its counterpart path, so the parser sees the
        // user-facing location.
        if (Paths.isInternal(filePath)) {
            vwxLocalFilePath = Paths.getPathByInternalPath(filePath);
        } else {
            vwxLocalFilePath = filePath;
        }
        // replace the .vwg extension with the native one
        vwxLocalFilePath = vwxLocalFilePath.replaceAll(
                String.format("%s$", ".vwg"),
                FileInfoUtils.getVWFileExtensionByName(fileName));
        setName(fileName);
        LocalPathParser pathParser = new LocalPathParser(
                vwxLocalFilePath, isRelated ? FileType.RELATED : FileType.DEFAULT);
        Pair<String, String> pathComponents = pathParser.getStorageComponents();
        setStorageType(pathComponents.getFirst());
        setStoragePrefix(pathComponents.getSecond());
        setFolderPrefix(pathParser.getFolderPrefix());
        setResourceUri(
                ResourceUriComposer.INSTANCE.composeResourceUri(
                        getStoragePrefix(),
                        getStorageType(),
                        false,
                        pathParser.getOwner()
                )
        );
    }

    @Override
    protected boolean internalFileMatcher(String filePath) {
        // Either suffix qualifies, so both the .vwg form and the .vwx.png form count as belonging
        // to this type.
        return (filePath.endsWith(".vwg")
                || filePath.endsWith(".vwx.png"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes nothing extra, which keeps it in step with the Parcel constructor that reads only
        // the superclass fields.
        super.writeToParcel(dest, flags);
    }

    private VwxFileInfo(Parcel in) {
        super(in);
    }


    private String recreateFileNameByLocalPath(
            LocalFilesDataSource localFilesDatabaseService,
            String filePath, String fileName) {
        String localFileNameOrNull = localFilesDatabaseService.getFileNameByLocalPathIfExists(filePath);
        boolean hasLocalFileNameByPath = localFileNameOrNull != null;
        // A name stored for this exact path takes priority over the name derived from the file.
        if (hasLocalFileNameByPath) {
            fileName = localFileNameOrNull;
        } else {
            // Fallback: "plan.vwg" becomes "plan.vwx"; a name without that ending is left
            // unchanged.
            fileName = fileName.replaceAll(
                    String.format("%s$", ".vwg"), ".vwx");
        }
        return fileName;
    }

    public boolean has3dProject() {
        // True whenever the recorded local size is non-zero, so a missing or empty local file
        // reads as having no 3D project.
        return getFullSize() != 0;
    }
}
