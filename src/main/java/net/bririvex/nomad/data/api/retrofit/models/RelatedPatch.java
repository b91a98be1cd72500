package net.bririvex.nomad.data.api.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of the PATCH that links the related files (by resource URI) to a main file.
 */
public class RelatedPatch {

    @Expose
    @SerializedName("related_files")
    private List<String> relatedFiles = new ArrayList<>();

    public List<String> getRelatedFiles() {
        return relatedFiles;
    }

    public void setRelatedFiles(List<String> relatedFiles) {
        this.relatedFiles = relatedFiles;
    }
}
