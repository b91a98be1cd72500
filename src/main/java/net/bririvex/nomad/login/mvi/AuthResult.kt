/*
 * Authorization outcome: a success code, or an error with optional description.
 */
package net.bririvex.nomad.login.mvi

sealed class AuthResult {
	data class AuthSuccess (val code:String) : AuthResult()
	data class AuthError (val error:String, val errorDescription : String?) : AuthResult()
}
