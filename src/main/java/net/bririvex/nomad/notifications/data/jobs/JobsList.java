/*
 * Wraps the "results" array of a jobs response for Gson; the list starts empty, so getJobs is
 * non-null unless setJobs was given null.
 */
package net.bririvex.nomad.notifications.data.jobs;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import net.bririvex.nomad.data.api.retrofit.models.jobs.Job;

public class JobsList
{

    @Expose
    @SerializedName("results")
    private List<Job> fJobs = new ArrayList<Job>();

    public List<Job> getJobs()
    {
        return fJobs;
    }

    public void setJobs(List<Job> users)
    {
        this.fJobs = users;
    }

}
