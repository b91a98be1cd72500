/*
 * Declares the one callback used to ask for photogrammetry help to be shown.
 */
package net.bririvex.nomad.account.help

interface HelpFragmentCommunicator {
	fun showHelpForPhotogrammetry()
}
