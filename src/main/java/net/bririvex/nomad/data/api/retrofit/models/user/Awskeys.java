/*
 * Gson-mapped record holding a sync flag, a link expiry number, a prefix, an S3 bucket, key and
 * secret, a sample-file count, a User string, an initialization string, an id and a resource URI.
 * Most JSON keys are PascalCase and match the field names exactly, while the last three use
 * snake_case or lower case. Each accessor only reads or writes its field.
 */
package net.bririvex.nomad.data.api.retrofit.models.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Awskeys {

    /**
     * This is a boxed Boolean and is null when AWSSynced is absent, so using getAWSSynced directly
     * in a condition would throw NullPointerException.
     */
    @Expose
    @SerializedName("AWSSynced")
    private Boolean AWSSynced;

    /**
     * The JSON number is kept as an Integer, with no unit or conversion applied here.
     */
    @Expose
    @SerializedName("LinksExpireAfter")
    private Integer LinksExpireAfter;

    @Expose
    @SerializedName("Prefix")
    private String Prefix;

    @Expose
    @SerializedName("S3Bucket")
    private String S3Bucket;

    @Expose
    @SerializedName("S3Key")
    private String S3Key;

    @Expose
    @SerializedName("S3Secret")
    private String S3Secret;

    @Expose
    @SerializedName("SampleFilesCopied")
    private Integer SampleFilesCopied;

    /**
     * The field and its accessors are named UserData but bind to the JSON key User.
     */
    @Expose
    @SerializedName("User")
    private String UserData;

    /**
     * The value is stored as the raw JSON string, and no parsing happens in this class.
     */
    @Expose
    @SerializedName("initialized_on")
    private String initializedOn;

    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("resource_uri")
    private String resourceUri;

    public Boolean getAWSSynced() {
        return AWSSynced;
    }

    public void setAWSSynced(Boolean AWSSynced) {
        this.AWSSynced = AWSSynced;
    }

    public Integer getLinksExpireAfter() {
        return LinksExpireAfter;
    }

    public void setLinksExpireAfter(Integer LinksExpireAfter) {
        this.LinksExpireAfter = LinksExpireAfter;
    }

    public String getPrefix() {
        return Prefix;
    }

    public void setPrefix(String Prefix) {
        this.Prefix = Prefix;
    }

    public String getS3Bucket() {
        return S3Bucket;
    }

    public void setS3Bucket(String S3Bucket) {
        this.S3Bucket = S3Bucket;
    }

    public String getS3Key() {
        return S3Key;
    }

    public void setS3Key(String S3Key) {
        this.S3Key = S3Key;
    }

    public String getS3Secret() {
        return S3Secret;
    }

    public void setS3Secret(String S3Secret) {
        this.S3Secret = S3Secret;
    }

    public Integer getSampleFilesCopied() {
        return SampleFilesCopied;
    }

    public void setSampleFilesCopied(Integer SampleFilesCopied) {
        this.SampleFilesCopied = SampleFilesCopied;
    }

    public String getUserData() {
        return UserData;
    }

    public void setUserData(String UserData) {
        this.UserData = UserData;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getInitializedOn() {
        return initializedOn;
    }

    public void setInitializedOn(String initializedOn) {
        this.initializedOn = initializedOn;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public void setResourceUri(String resourceUri) {
        this.resourceUri = resourceUri;
    }

}
