/*
 * Describes one file or folder, either parsed from server JSON through the Gson-annotated fields
 * or built from a device file by populateFromLocalFile. The local path fills names, size, dates,
 * storage components and resource URI. For PDF and Bririvex files it also builds a map of related
 * internal files keyed by type. Instances travel between Android components as Parcels, carrying
 * only a subset of the fields. Equality and hashing use the local path ignoring case together with
 * the server modification date.
 */
package net.bririvex.nomad.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.bririvex.ResourceUriComposer;
import net.bririvex.nomad.data.api.retrofit.models.Flags;
import net.bririvex.nomad.data.api.retrofit.models.OwnerInfo;
import net.bririvex.nomad.data.api.retrofit.models.shareinfo.SharingInfo;
import net.bririvex.nomad.database.LocalFilesDataSource;
import net.bririvex.utils.DateTimeConversion;
import net.bririvex.utils.FileInfoUtils;
import net.bririvex.utils.FileType;
import net.bririvex.utils.LocalPathParser;
import net.bririvex.utils.ObjectUtils;
import net.bririvex.utils.ParcelableUtils;
import net.bririvex.utils.Paths;

public class FileInfo implements Parcelable {

    /**
     * Starting value of fSortPriority; SORT_PRIORITY_FOLDER is the alternative applied through
     * setSortPriority.
     */
    private final static int SORT_PRIORITY_DEFAULT = 1;
    public final static int SORT_PRIORITY_FOLDER = 2;
    /**
     * Keys of fRelatedFiles; parcels store a constant's name() and read it back with valueOf, so
     * both sides rely on the same constant names.
     */
    public enum FILETYPE {
        BRIRIVEX, VW_VGX, VW_3D_PROJECT, SNAP, MEASUREMENT, PDF, IMAGE, TEXT, VIDEO, GENERAL
    };
    public final static String PANORAMA_FILE_TYPE = "panorama";
    @Expose
    @SerializedName("previous_versions")
    private List<FileInfo> fPreviousVersions = new ArrayList<>();
    @Expose
    @SerializedName("related")
    private List<FileInfo> fRelated = new ArrayList<>();
    @Expose
    @SerializedName("sharing_info")
    private SharingInfo fSharingInfo;
    @Expose
    @SerializedName("size")
    private long fFileSize;
    @Expose
    @SerializedName("storage_type")
    private String fStorageType;
    @Expose
    @SerializedName("resource_uri")
    private String fResourceUri;
    @Expose
    @SerializedName("download_url")
    private String fDownloadURL;
    @Expose
    @SerializedName("thumbnail")
    private String fFileThumbnailURL;
    @Expose
    @SerializedName("file_type")
    private String fServerfileType;
    @Expose
    @SerializedName("flags")
    private Flags fFlags;
    /**
     * For local files, setNonCommonFields sets this to DEFAULT_SERVER_DATE when the file is
     * unuploaded. It is part of equals and hashCode, so changing it changes the object's identity
     * in hash collections.
     */
    @Expose
    @SerializedName("last_modified")
    private Date fServerModDate;
    @Expose
    @SerializedName("exists")
    private boolean fExists;
    @Expose
    @SerializedName("is_name_valid")
    private boolean fIsNameValid;
    @Expose
    @SerializedName("id")
    private Integer fId;
    @Expose
    @SerializedName("prefix")
    private String fStoragePrefix;
    @Expose
    @SerializedName("version_id")
    private String fVersion;
    @Expose
    @SerializedName("name")
    private String fName;

    /**
     * Absolute device path; compared ignoring case in equals and hashCode.
     */
    private String fLocalFilePath;
    private Date fLocalModDate;
    /**
     * File name as reduced by Paths.getShortNameFromFileName; related files are matched against it
     * ignoring case.
     */
    private String fShortName;
    private Date fLastModDate;

    //For the 3D view
    @Expose
    @SerializedName("thumbnail_3d")
    private String fThumbnail3d;

    @Expose
    @SerializedName("full_size")
    private long fFullSize;

    @Expose
    @SerializedName("owner_info")
    private OwnerInfo fOwnerInfo;

    /**
     * Holds at most one related file per type, because put replaces an existing entry.
     */
    private HashMap<FILETYPE, FileInfo> fRelatedFiles = new HashMap<>();

    /**
     * Filled by setNonCommonFields, or computed from the local path by getFolderPrefix for
     * directories when still null.
     */
    private String fFolderPrefix;
    private boolean fIsDirectory = false;

    private int fSortPriority = SORT_PRIORITY_DEFAULT;


    public FileInfo() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a null date was written as
     * timestamp 0 and is passed to getDateByTimestamp as such.
     */
    protected FileInfo(Parcel in) {
        fLocalFilePath = in.readString();
        fName = in.readString();
        fShortName = in.readString();
        fStoragePrefix = in.readString();
        fFolderPrefix = in.readString();
        fIsNameValid = in.readInt() == 1;
        fFileSize = in.readLong();
        fStorageType = in.readString();
        fResourceUri = in.readString();
        fDownloadURL = in.readString();
        fFileThumbnailURL = in.readString();
        fLastModDate = DateTimeConversion.getDateByTimestamp(in.readLong());
        fServerModDate = DateTimeConversion.getDateByTimestamp(in.readLong());
        fLocalModDate = DateTimeConversion.getDateByTimestamp(in.readLong());
        fIsDirectory = (in.readInt() == 1);
        fExists = (in.readInt() == 1);
        // Each map entry is a type name followed by a nested FileInfo parcel, mirroring the lambda
        // in writeToParcel.
        fRelatedFiles = (HashMap<FILETYPE, FileInfo>) ParcelableUtils.readParcelableMap(in, parcel ->
                new Pair<>(FILETYPE.valueOf(parcel.readString()),
                        (FileInfo) parcel.readParcelable(FileInfo.class.getClassLoader())));
        fSortPriority = in.readInt();
    }

    public List<FileInfo> getRelated() {
        return fRelated;
    }

    public void setRelated(List<FileInfo> related) {
        this.fRelated = related;
    }

    public String getName() {
        return fName;
    }

    public void setName(String name) {
        this.fName = name;
    }

    public String getLocalFilePath() {
        return fLocalFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.fLocalFilePath = localFilePath;
    }

    public String getShortName() {
        return fShortName;
    }

    public void setShortName(String shortName) {
        this.fShortName = shortName;
    }

    public String getStoragePrefix() {
        return fStoragePrefix;
    }

    public void setStoragePrefix(String storagePrefix) {
        this.fStoragePrefix = storagePrefix;
    }

    /**
     * Directories with no prefix get one derived from the local path and stored; files return the
     * stored value, which may be null.
     */
    public String getFolderPrefix() {
        if (isDirectory() && fFolderPrefix == null)
            fFolderPrefix = Paths.composeFolderPrefixFromFullPath(fLocalFilePath);

        return fFolderPrefix;
    }

    public void setFolderPrefix(String folderPrefix) {
        this.fFolderPrefix = folderPrefix;
    }

    public boolean isNameValid() {
        return fIsNameValid;
    }

    public void setIsNameValid(boolean isNameValid) {
        this.fIsNameValid = isNameValid;
    }

    public long getFileSize() {
        return fFileSize;
    }

    public void setFileSize(long size) {
        this.fFileSize = size;
    }

    /**
     * Parses a decimal string; a null or non-numeric value throws NumberFormatException.
     */
    public void setFileSize(String size) {
        this.fFileSize = Long.valueOf(size);
    }

    public String getStorageType() {
        return fStorageType;
    }

    public void setStorageType(String storageType) {
        this.fStorageType = storageType;
    }

    public String getResourceUri() {
        return fResourceUri;
    }

    public void setResourceUri(String resourceUri) {
        this.fResourceUri = resourceUri;
    }

    public String getDownloadURL() {
        return fDownloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        this.fDownloadURL = downloadURL;
    }

    public String getFileThumbnailURL() {
        return fFileThumbnailURL;
    }

    public void setFileThumbnailURL(String fileThumbnailURL) {
        this.fFileThumbnailURL = fileThumbnailURL;
    }

    public Date getLastModDate() {
        return fLastModDate;
    }

    public void setLastModDate(Date lastModDate) {
        this.fLastModDate = lastModDate;
    }

    public Date getServerModDate() {
        return fServerModDate;
    }

    public void setServerModDate(Date serverModDate) {
        this.fServerModDate = serverModDate;
    }

    public Date getLocalModDate() {
        return fLocalModDate;
    }

    public void setLocalModDate(Date localModDate) {
        this.fLocalModDate = localModDate;
    }

    public boolean isDirectory() {
        return fIsDirectory;
    }

    public void setIsDirectory(boolean isDirectory) {
        this.fIsDirectory = isDirectory;
    }

    public boolean getExists() {
        return fExists;
    }

    public void setExists(boolean exists) {
        this.fExists = exists;
    }

    public String getVersion() {
        return fVersion;
    }

    public void setVersion(String version) {
        this.fVersion = version;
    }

    /**
     * Returns the live map, so the caller's changes affect this object.
     */
    public HashMap<FILETYPE, FileInfo> getRelatedFiles() {
        return fRelatedFiles;
    }

    public void setRelatedFiles(HashMap<FILETYPE, FileInfo> relatedFiles) {
        this.fRelatedFiles = relatedFiles;
    }

    /**
     * Replaces any existing entry of the same type.
     */
    public void addRelatedFile(FILETYPE fileType , FileInfo relatedFileInfo ) {
        fRelatedFiles.put(fileType, relatedFileInfo);
    }

    public FileInfo getRelatedFile(FILETYPE fileType) {
        return fRelatedFiles.get(fileType);
    }

    public Integer getId() {
        return fId;
    }

    public void setId(Integer id) {
        this.fId = id;
    }

    public String getThumbnail3d() {
        return fThumbnail3d;
    }

    public void setThumbnail3d(String thumbnail3d) {
        this.fThumbnail3d = thumbnail3d;
    }

    public long getFullSize() {
        return fFullSize;
    }

    /**
     * Parses a decimal string; a null or non-numeric value throws NumberFormatException.
     */
    public void setFullSize(String size) {
        this.fFullSize = Long.parseLong(size);
    }

    public void setFullSize(long size) {
        this.fFullSize = size;
    }

    public List<FileInfo> getPreviousVersions() {
        return fPreviousVersions;
    }

    public void setPreviousVersions(List<FileInfo> previousVersions) {
        this.fPreviousVersions = previousVersions;
    }

    public String getServerfileType() {
        return fServerfileType;
    }

    public void setServerfileType(String serverfileType) {
        this.fServerfileType = serverfileType;
    }

    public Flags getFlags() {
        return fFlags;
    }

    public void setFlags(Flags flags) {
        this.fFlags = flags;
    }

    public SharingInfo getSharingInfo() {
        return fSharingInfo;
    }

    public void setSharingInfo(SharingInfo sharingInfo) {
        this.fSharingInfo = sharingInfo;
    }

    public void setSortPriority(int sortPriority) {
        this.fSortPriority = sortPriority;
    }

    public int getSortPriority() {
        return fSortPriority;
    }

    public OwnerInfo getOwnerInfo() {
        return fOwnerInfo;
    }

    public void setOwnerInfo(OwnerInfo ownerInfo) {
        this.fOwnerInfo = ownerInfo;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof FileInfo) {
            return equalsFileInfo((FileInfo) other);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Lower-casing matches equalsFileInfo, so paths differing only in case hash alike;
        // toLowerCase uses the default locale's rules.
        int result = fLocalFilePath != null ? fLocalFilePath.toLowerCase().hashCode() : 0;
        result = 31 * result + (fServerModDate != null ? fServerModDate.hashCode() : 0);
        return result;
    }

    /**
     * Equal when the local paths match ignoring case and ObjectUtils.equals holds for both server
     * dates.
     */
    private boolean equalsFileInfo(FileInfo other) {
        return ObjectUtils.equals(fLocalFilePath.toLowerCase(),
                other.fLocalFilePath.toLowerCase()) &&
                ObjectUtils.equals(fServerModDate, other.fServerModDate);
    }

    /**
     * Takes name, short name, path and size from the file, then dates and storage fields from the
     * data source. A top-level file also collects its related files and is added to the database
     * when the data source returns id -1 for it. Related files skip both steps, so the recursion
     * from addRelatedFilesForLocalFile goes only one level deep.
     */
    public final void populateFromLocalFile(File file, boolean relatedFile, LocalFilesDataSource dataSource) {
        fName = file.getName();
        fShortName = Paths.getShortNameFromFileName(fName);
        fLocalFilePath = file.getAbsolutePath();
        fFileSize = file.length();
        fIsNameValid = true;
        setNonCommonFields(relatedFile, dataSource);

        if (!relatedFile) {
            addRelatedFilesForLocalFile(dataSource);
        }

        // After we got all the non common fields we create the fileinfo in the db if its not already there.
        if (!relatedFile && dataSource.getFileId(Paths.getPathCorrectCase(fLocalFilePath), fName) == -1) {
            FileManager.getInstance().addToDatabase(this);
        }
    }

    /**
     * Only PDF and Bririvex files have related files. They are looked up in the internal folder
     * that mirrors the user folder, matching the same short name, ignoring case, plus an internal
     * extension. listFiles returns null for a missing folder, and then nothing is added. If two
     * matches share a type, the later one listed wins, and listFiles order is unspecified.
     */
    private void addRelatedFilesForLocalFile(LocalFilesDataSource dataSource) {

        final FILETYPE fileType = FileInfoUtils.getFileTypeFromName(fName);
        if (fileType == FILETYPE.PDF || fileType == FILETYPE.BRIRIVEX) {
            // Swaps the user root prefix for the internal one so the search runs in the internal
            // mirror of this file's folder. For a file, getFolderPrefix returns the prefix that
            // setNonCommonFields took from LocalPathParser just before.
            String mFolderPrefix = getFolderPrefix().replace(Paths.rootUserPrefix(), Paths.localInternalPrefix());
            File mFileFolder = new File(Paths.rootFilesDirectory() + mFolderPrefix);
            File[] mDocFiles = mFileFolder.listFiles((dir, filename) -> {
                        return Paths.getShortNameFromFileName(filename).equalsIgnoreCase(fShortName)
                                && internalFileMatcher(filename);
            });

            if (mDocFiles != null) {
                for (File current : mDocFiles) {
                    FileInfo fileInfo = new FileInfo();
                    // Passing true keeps each related file from searching for its own related
                    // files or being added to the database.
                    fileInfo.populateFromLocalFile(current, true, dataSource);

                    FileInfo.FILETYPE duptype = FileInfoUtils.getFileTypeFromName(fileInfo.getName());
                    addRelatedFile(duptype, fileInfo);
                }
            }
        }

    }

    /**
     * The suffix test is case-sensitive, so "x.PNG" does not match.
     */
    protected boolean internalFileMatcher(String filename) {
        return filename.endsWith(".vwsnap") ||
                filename.endsWith(".xml.zip") ||
                filename.endsWith(".png");
    }

    /**
     * Sets both dates, storage type and prefix, folder prefix and resource URI; fLocalFilePath and
     * fName must already be set, as populateFromLocalFile does first.
     */
    protected void setNonCommonFields(boolean isRelated, LocalFilesDataSource dataSource) {
        // If the file is in the unuploaded files table we mark it as "incomplete"
        Date lastModDate;
        if(dataSource.isFileUnuploaded(fLocalFilePath, fName)) {
            File file = new File(fLocalFilePath);
            lastModDate = new Date(file.lastModified());
            // An unuploaded file takes its own modification time, and its server date becomes the
            // DEFAULT_SERVER_DATE sentinel.
            fServerModDate = LocalFilesDataSource.DEFAULT_SERVER_DATE;
        } else {
            // Otherwise the stored server date, or the default when none is stored, is used as
            // both the server date and the starting local date.
            lastModDate = dataSource.getServerLastModifiedOrDefault(Paths.getPathCorrectCase(fLocalFilePath), fName);
            fServerModDate = lastModDate;
        }

        // If the local file was never uploaded, we mark it with the local file last modified date.
        if(lastModDate.equals(LocalFilesDataSource.DEFAULT_SERVER_DATE)){
            File file = new File(fLocalFilePath);
            lastModDate = new Date(file.lastModified());
        }
        // Both local dates end up equal here.
        fLastModDate = lastModDate;
        fLocalModDate = lastModDate;

        // The parser type follows isRelated: RELATED for related files, DEFAULT otherwise.
        final LocalPathParser parser = new LocalPathParser(fLocalFilePath,
                                                           isRelated? FileType.RELATED
                                                                    : FileType.DEFAULT);

        final kotlin.Pair<String, String> storageParams = parser.getStorageComponents();
        fStorageType = storageParams.getFirst();
        fStoragePrefix = storageParams.getSecond();
        fFolderPrefix = parser.getFolderPrefix();

        // Uses fIsDirectory as currently set; populateFromLocalFile does not change it.
        fResourceUri = ResourceUriComposer.INSTANCE
                            .composeResourceUri(fLocalFilePath, fIsDirectory, isRelated);
    }

    /**
     * Field order must match the Parcel constructor, and null dates are written as 0. Id, version,
     * flags, sharing info, owner info, server file type, full size, 3D thumbnail and both server
     * lists are not written, so they are absent after a round trip.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(fLocalFilePath);
        parcel.writeString(fName);
        parcel.writeString(fShortName);
        parcel.writeString(fStoragePrefix);
        parcel.writeString(fFolderPrefix);
        parcel.writeInt(fIsNameValid ? 1 : 0);
        parcel.writeLong(fFileSize);
        parcel.writeString(fStorageType);
        parcel.writeString(fResourceUri);
        parcel.writeString(fDownloadURL);
        parcel.writeString(fFileThumbnailURL);
        parcel.writeLong(fLastModDate != null ? fLastModDate.getTime() : 0);
        parcel.writeLong(fServerModDate != null ? fServerModDate.getTime() : 0);
        parcel.writeLong(fLocalModDate != null ? fLocalModDate.getTime() : 0);
        parcel.writeInt(fIsDirectory ? 1 : 0);
        parcel.writeInt(fExists ? 1 : 0);
        // Nested values go through writeParcelable, which records the class so readParcelable with
        // FileInfo's class loader can rebuild them.
        ParcelableUtils.writeParcelableMap(parcel, flags, fRelatedFiles, (key, value, f, p) -> {
            p.writeString(key.name());
            p.writeParcelable(value, f);
        });
        parcel.writeInt(fSortPriority);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "FileInfo " + fLocalFilePath + ", resource uri: " + fResourceUri;
    }

    /**
     * Android uses this to rebuild instances from a Parcel; it delegates to the Parcel
     * constructor.
     */
    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };
}
