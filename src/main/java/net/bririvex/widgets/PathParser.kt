package net.bririvex.widgets

/**
 * Splits path into pathComponents. The root never appears in the filelist on its own, so
 * componentsCorrectionCount tells the breadcrumb bar how many extra components it must create.
 */
interface PathParser {

    /**
     * Used to validate the correctness of the breadcrumb bar.
     *
     * For the root component of the path, the breadcrumb bar may not have the data to produce
     * the UI. This is because the root component of the path does not appear in the filelist by
     * itself. Its entry is deduced from its children.
     *
     * To ensure that the breadcrumb bar presents the correct UI, this component returns the
     * number of new components that need to be created because of this.
     */
    fun componentsCorrectionCount(): Int

    /**
     * The UID of the top-level component of the hierarchy.
     */
    var rootUID: String

    /**
     * The name of the root component, if possible.
     */
    var rootPaths: List<String>

    /**
     * Sets the string to be parsed.
     *
     * When set, the parser is reinitialized.
     */
    var path: String

    /**
     * The components of the [path].
     */
    val pathComponents: List<String>
}
