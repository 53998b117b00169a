package app.auth

/**
 * Hold mfa credentials information.
 */
data class XwMfaCredentials(val username: String,
                            val mfaToken: String,
                            val otp: String,
                            val type: MfaType)
