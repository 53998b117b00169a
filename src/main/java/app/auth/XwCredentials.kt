package app.auth

/**
 * Hold user credentials information.
 */
data class XwCredentials(val username: String, val password: String)
