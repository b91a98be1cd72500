/*
 * Models one job status event as Gson reads it, with the known status strings as constants. update
 * merges a later event for the same job id into this one, using sequence numbers so an older event
 * does not overwrite a newer status. isFinished treats complete, canceled and failed as terminal.
 * getProviderAndPath and toString format the file-version details.
 */
package net.bririvex.nomad.notifications.data.jobs;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class JobEventData
{

    /**
     * Status values compared against the status field; only JOB_COMPLETE, JOB_FAILED and
     * JOB_CANCELED count as finished.
     */
    public static final String JOB_SCHEDULED = "scheduled";
    public static final String JOB_QUEUED = "queued";
    public static final String JOB_PICKEDUP = "pickedup";
    public static final String JOB_PROCESSING = "processing";
    public static final String JOB_READY = "ready";
    public static final String JOB_PREPARING = "preparing";
    public static final String JOB_COMPLETE = "complete";
    public static final String JOB_FAILED = "failed";
    public static final String JOB_CANCELED = "canceled";

    @SerializedName("id")
    private Integer id;
    @SerializedName("status")
    private String status;
    @SerializedName("sequence_number")
    private Integer sequenceNumber;
    @SerializedName("storage_type")
    private String storageType;
    @SerializedName("job_type")
    private String jobType;
    @SerializedName("statusData")
    private String statusData;
    @SerializedName("file_version")
    private FileVersion fileVersion;
    @SerializedName("usedPUs")
    private Double usedPUs;
    @SerializedName("time_remaining")
    private Integer timeRemaining;
    @SerializedName("timestamp")
    private String timestamp;
    @SerializedName("submissionTimestamp")
    private String submissionTimestamp;
    @SerializedName("startTimestamp")
    private String startTimestamp;
    @SerializedName("endTimestamp")
    private String endTimestamp;
    @SerializedName("last_update")
    private String lastUpdate;

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getStorageType()
    {
        return storageType;
    }

    public void setStorageType(String storageType)
    {
        this.storageType = storageType;
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public Integer getSequenceNumber()
    {
        return sequenceNumber;
    }

    public void setSequenceNumber(Integer sequenceNumber)
    {
        this.sequenceNumber = sequenceNumber;
    }

    public FileVersion getFileVersion()
    {
        return fileVersion;
    }

    public String getJobType()
    {
        return jobType;
    }

    public void setJobType(String jobType)
    {
        this.jobType = jobType;
    }

    /**
     * Merges fields from another event for the same job; Objects.equals makes an event with a
     * different id, or one null id against a non-null one, a no-op.
     */
    public void update(JobEventData jobEventData)
    {
        if (!Objects.equals(this.id, jobEventData.id))
        {
            return;
        }
        // With no sequence number yet, the incoming one is adopted so the comparison below lets
        // the event through.
        if (this.sequenceNumber == null)
        {
            this.sequenceNumber = jobEventData.sequenceNumber;
        }

        // Status and sequence number are taken only when the incoming event is not older: stored 5
        // with incoming 7 applies, incoming 3 is skipped. A null on either side also lets it
        // through.
        if (this.sequenceNumber == null || jobEventData.sequenceNumber == null || this.sequenceNumber <= jobEventData.sequenceNumber)
        {
            this.status = jobEventData.status != null ? jobEventData.status : this.status;
            // An incoming sequence number of null or 0 never replaces the stored one, so a stored
            // 5 stays 5 when the incoming event carries 0.
            this.sequenceNumber = jobEventData.sequenceNumber != null && jobEventData.sequenceNumber != 0 ? jobEventData.sequenceNumber : this.sequenceNumber;
        }
        // Job type is merged whatever the ordering, whenever the incoming value is non-null.
        this.jobType = jobEventData.jobType != null ? jobEventData.jobType : this.jobType;
    }

    public boolean isFinished()
    {
        // TextUtils.equals accepts null, so a null status counts as not finished.
        return TextUtils.equals(status, JOB_COMPLETE) || TextUtils.equals(status, JOB_CANCELED) || TextUtils.equals(status, JOB_FAILED);
    }

    public String getProviderAndPath()
    {
        if (getFileVersion() == null)
        {
            // Throws instead of building a string with "null" in it.
            throw new IllegalStateException("Cannot get file version info from null FileVersion field.");
        }
        // A provider "x" and path "a/b" give "x/a/b".
        return getFileVersion().getProvider() + "/" + getFileVersion().getPath();
    }

    @Override
    public String toString()
    {
        // Only the file version's path is printed, not its provider.
        return "{ job id = " + id +
                ", status = " + status +
                ", type: " + jobType +
                ", statusData: " + statusData +
                ", fileVersion = " + ((fileVersion != null) ? fileVersion.getPath() : null) +
                ", timestamp: " + timestamp +
                "}";
    }
}
