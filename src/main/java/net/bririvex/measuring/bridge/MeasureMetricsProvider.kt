/*
 * Holds a replaceable callback for reporting user-action tags and six tag strings, all empty or
 * no-op until reassigned.
 */
package net.bririvex.measuring.bridge

class MeasureMetricsProvider {
    var trackUserActionMeasure: (String) -> Unit = { }

    var polygonWorkflowChosenTag = ""
    var roomWorkflowChosenTag = ""
    var measurementSaved = ""
    var cloudJobStartedTag = ""
    var pdfGeneratedTag = ""
    var imageGeneratedTag = ""
}
