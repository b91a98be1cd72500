/*
 * Describes the signed-in user and derives a locale-dependent display name from the first and last
 * names. Its directory paths are resolved through the app context on each read and do not depend
 * on this user's fields. A shared guest user with fixed values lives in the companion object.
 */
package net.bririvex.nomad.session

import android.content.Context
import net.bririvex.nomad.R
import net.bririvex.nomad.app.BririvexApp
import net.bririvex.utils.Paths
import java.util.Locale

data class User(val login: String, val email: String?, private val firstName: String?,
				private val lastName: String?, val isVss: Boolean = false,
				private val groups: List<String>, val nvwuid: String?) {

	/**
	 * Computed once at construction: null when either name is missing, otherwise formatted by
	 * locale.
	 */
	val fullName: String? = if (this.firstName == null || this.lastName == null) {
		null
	} else formatFullName(this.firstName, this.lastName)

	val userFilesDirectory: String
		get() {
			val context: Context = BririvexApp.getAppContext()
			return Paths.userFilesDirectory(context)
		}

	val userMeasurementsDirectory: String
		get() {
			val context: Context = BririvexApp.getAppContext()
			return Paths.userMeasurementsDirectory(context)
		}

	val userLinksDirectory: String
		get() {
			val context: Context = BririvexApp.getAppContext()
			return Paths.userLinksDirectory(context)
		}

	/**
	 * For Japanese the order is last name then first name, so first name F and last name L give L
	 * F with the japanese_san string appended. Other languages pass the first and last name, in
	 * that order, to the filelist_title_username template.
	 */
	private fun formatFullName(firstName: String, lastName: String): String {
		var formattedName: String
		formattedName = if (Locale.getDefault().language == "ja") {
			"$lastName $firstName"
		} else {
			val usernameTemplate = BririvexApp.getAppContext().getString(R.string.filelist_title_username)
			String.format(usernameTemplate, firstName, lastName)
		}
		if (Locale.getDefault().language == "ja") {
			formattedName += BririvexApp.getAppContext().getString(R.string.japanese_san)
		}
		return formattedName
	}

	/**
	 * Joins group names with single spaces and trims the ends, so [a, b] gives "a b" and an empty
	 * list gives an empty string.
	 */
	fun getGroups(): String {
		return if (groups.isNotEmpty()) {
			val builder = StringBuilder()
			for (groupName in groups) {
				builder.append(groupName).append(" ")
			}
			builder.toString().trim { it <= ' ' }
		} else {
			""
		}
	}

	companion object {
		val guestUser: User = User("eae90852-bbe4-4e5e-9a9c-86cdfd393fe3",
				"unvalid@email.com", "Guest", "User",
				false, ArrayList(), "")

	}
}
