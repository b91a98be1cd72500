/*
 * Holds two strings that Gson maps to the JSON keys feedback_text and category_type. Both start
 * null, and the accessors store and return them with no validation.
 */
package net.bririvex.nomad.data.api.retrofit.models.feedback;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Feedback {

    @Expose
    @SerializedName("feedback_text")
    private String feedbackText;

    @Expose
    @SerializedName("category_type")
    private String categoryType;

    public String getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(String categoryType) {
        this.categoryType = categoryType;
    }

    public String getFeedbackText() {
        return feedbackText;
    }

    public void setFeedbackText(String feedbackText) {
        this.feedbackText = feedbackText;
    }
}
