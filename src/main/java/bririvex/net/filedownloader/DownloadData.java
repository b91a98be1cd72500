/*
 * Immutable description of one download request, made only through its Builder: the URL, display
 * name and local path are fixed in the builder's constructor, while size, cookies and overwrite
 * are optional and chained before build().
 */
package bririvex.net.filedownloader;

import com.github.dmstocking.optional.java.util.Optional;

/**
 * Data object for each download.
 */
public final class DownloadData {

    private final String fUrl;
    private final String fName;
    private final String fLocalPath;
    private final Optional<Long> fSize;
    private final boolean fOverwriteExisting;
    private final Optional<String> fCookies;

    public String getUrl() {
        return fUrl;
    }

    public String getName() {
        return fName;
    }

    public String getLocalPath() {
        return fLocalPath;
    }

    public boolean isOverwriteExisting() {
        return fOverwriteExisting;
    }

    /**
     * Yields -1 when withSize was never called, so a negative value means the size is unknown.
     */
    public long getSize() {
        return fSize.orElse(-1L);
    }

    /**
     * Falls back to an empty string, not null, when no cookies were set.
     */
    public String getCookies() {
        return fCookies.orElse("");
    }

    private DownloadData(Builder builder) {
        fUrl = builder.fUrl;
        fName = builder.fName;
        fLocalPath = builder.fLocalPath;
        fOverwriteExisting = builder.fOverwriteExisting;
        // The builder keeps size and cookies as nullable fields; wrapping them here turns an unset
        // value into an empty Optional.
        fSize = Optional.ofNullable(builder.fSize);
        fCookies = Optional.ofNullable(builder.fCookies);
    }

    public static class Builder {

        private final String fUrl;
        private final String fName;
        private final String fLocalPath;
        private Long fSize;
        /**
         * Defaults to false, so existing files are kept unless withOverwriteExisting(true) is
         * called.
         */
        private boolean fOverwriteExisting = false;

        private String fCookies;

        public Builder(String url, String name, String localPath) {
            fUrl = url;
            fName = name;
            fLocalPath = localPath;
        }

        public Builder withOverwriteExisting(boolean overwriteExisting) {
            fOverwriteExisting = overwriteExisting;
            return this;
        }

        public Builder withSize(long size) {
            fSize = size;
            return this;
        }

        public Builder withCookies(String cookies) {
            fCookies = cookies;
            return this;
        }

        public DownloadData build() {
            return new DownloadData(this);
        }
    }
}
