/*
 * Takes apart resource URIs that begin with one of the REST API prefixes. It reads the owner that
 * follows "/o:", the storage type from the prefix, and the relative path that follows "p:". Path
 * text is run through decodeSpecialCharacters, and patchCharactersInUrl encodes part of that set
 * in the other direction.
 */
package net.bririvex.genericutils

fun extractOwnerFromResourceUri(resourceUri: String): String {
    validateResourceUri(resourceUri)
    // substringAfter returns the whole string when "/o:" is missing; for
    // "/restapi/public/v2/s3/o:u1/p:docs/" it gives "u1/p:docs/", and the first component is "u1".
    return getFirstPathComponent(resourceUri.substringAfter("/o:"))
}

/**
 * Only the v2 prefix is checked and validateResourceUri is not called; any other prefix throws.
 */
fun extractStorageTypeFromResourceUri(resourceUri: String): String = when {
    resourceUri.startsWith("$REST_API_V2$S3_STORAGE_TYPE") -> S3_STORAGE_TYPE
    resourceUri.startsWith("$REST_API_V2$GOOGLE_DRIVE_STORAGE_TYPE") -> GOOGLE_DRIVE_STORAGE_TYPE
    resourceUri.startsWith("$REST_API_V2$DROPBOX_STORAGE_TYPE") -> DROPBOX_STORAGE_TYPE
    resourceUri.startsWith("$REST_API_V2$INTERNAL") -> INTERNAL
    else -> throw IllegalArgumentException("Invalid resourceUri for SharedWithMe folder : $resourceUri")
}

fun extractPathFromResourceUri(resourceUri: String): String {
    validateResourceUri(resourceUri)
    // Each (.*) is greedy, so it runs to the last match of the end marker: "p:docs/a/v:3" gives
    // "docs/a".
    val relativePathRegex = Regex("p:(.*)/v:")
    val relativePathToDesktopIconRegex = Regex("p:(.*)/id:")
    // The folder form stops at the last slash: "p:docs/a/" gives "docs/a".
    val relativePathRegexForFolder = Regex("p:(.*)/")
    // The "/id:" form is checked first, then "/v:", falling back to the plain folder form
    val matchResult = if (relativePathToDesktopIconRegex.containsMatchIn(resourceUri)) {
        relativePathToDesktopIconRegex.find(resourceUri)
    } else if (relativePathRegex.containsMatchIn(resourceUri)) {
        relativePathRegex.find(resourceUri)
    } else {
        relativePathRegexForFolder.find(resourceUri)
    }
    // The last group is capture group 1; with no match the path is "".
    val relativePath = matchResult?.groups?.last()?.value ?: ""
    return decodeSpecialCharacters(relativePath)
}

fun validateResourceUri(resourceUri: String) {
    // Only a v1 or v2 REST prefix is accepted; anything else throws IllegalArgumentException.
    if (!resourceUri.startsWith(REST_API_V1) && !resourceUri.startsWith(REST_API_V2)) {
        throw IllegalArgumentException("Resource uri $resourceUri is invalid.")
    }
}

fun decodeSpecialCharacters(resourceUri: String): String {
    // Replaces a fixed set of percent codes one by one: "my%20file%281%29" gives "my file(1)".
    return resourceUri
        .replace("%3A", ":")
        .replace("%5C", "\\")
        .replace("%2A", "*")
        .replace("%3F", "?")
        .replace("%22", "\"")
        .replace("%3C", "<")
        .replace("%3E", ">")
        .replace("%7C", "|")
        .replace("%20", " ")
        .replace("%3D", "=")
        .replace("%2D", "-")
        .replace("%2B", "+")
        .replace("%5B", "[")
        .replace("%5D", "]")
        .replace("%28", "(")
        .replace("%29", ")")
        .replace("%24", "$")
        .replace("%3B", ";")
        .replace("%40", "@")
        .replace("%7B", "{")
        .replace("%7D", "}")
        .replace("%5E", "^")
        .replace("%60", "`")
        .replace("%21", "!")
        .replace("%27", "'")
        .replace("%2D", "-")
}

fun patchCharactersInUrl(resourceUri: String): String {
    // Encodes the listed characters one by one: "a b(1)" gives "a%20b%281%29". No replacement puts
    // back a character that a later step would encode.
    return resourceUri
        .replace("=", "%3D")
        .replace("+", "%2B")
        .replace("[", "%5B")
        .replace("]", "%5D")
        .replace("(", "%28")
        .replace(")", "%29")
        .replace("+", "%2B")
        .replace("$", "%24")
        .replace(";", "%3B")
        .replace("@", "%40")
        .replace("{", "%7B")
        .replace("}", "%7D")
        .replace("^", "%5E")
        .replace("`", "%60")
        .replace("!", "%21")
        .replace("'", "%27")
        .replace("-", "%2D")
        .replace(" ", "%20")
}
