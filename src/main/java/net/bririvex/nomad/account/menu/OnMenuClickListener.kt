/*
 * Ten callbacks, one per menu button, which MenuFragment invokes from onClick.
 */
package net.bririvex.nomad.account.menu

interface OnMenuClickListener {
	fun onStatusClicked()
	fun onAnnouncementsClicked()
	fun onClearLocalFilesClicked()
	fun onHelpClicked()
	fun onFeedbackClicked()
	fun onPrivacyClicked()
	fun onAboutClicked()
	fun onTourClicked()
	fun onSignOutClicked()
	fun onSignInClicked()
}
