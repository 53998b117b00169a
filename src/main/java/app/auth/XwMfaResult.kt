package app.auth

/**
 * Hold mfa result information
 */
data class XwMfaResult(val username: String,
                       val mfaToken: String,
                       val mfaType: MfaType)
