package net.bririvex.ar.screencapture

/**
 * A video recorder taking model currently displayed on the device screen
 */
interface ArVideoRecorder {

    /**
     * Starts video recording of a model from AR Sceneform view
     */
    fun startRecording()

    /**
     * Stops video recording and return with an object holding information about a new file
     *
     * @return Object holding information about a new file
     */
    fun stopRecording(): FileDetails

    /**
     * Changes information about a location of a new file, that the videos will be recorded to
     *
     * @param fileDetails New file location settings
     */
    fun changeFileDetails(fileDetails: FileDetails)
}
