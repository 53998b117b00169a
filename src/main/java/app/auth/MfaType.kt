package app.auth

/**
 * Multi-factor Authentication type definition
 */
enum class MfaType(private val type: Int) {
    DISABLED(0),    // Means no MFA
    TOTP(1),        // Means MFA using OTP Apps
    SMS(2),         // Means MFA using SMS
    UNKNOWN(-1);


    companion object {
        /** Get the MfaType by code */
        @JvmStatic
        fun fromInt(value: Int): MfaType = findByCode(value)

        /** Find Mfa type by given code, DISABLED if none matches */
        private fun findByCode(code: Int): MfaType {
            // Unmatched codes map to DISABLED, not UNKNOWN, so fromInt never returns UNKNOWN. For
            // example, fromInt(-1) gives UNKNOWN, while fromInt(7) gives DISABLED.
            return entries.find { it.type == code } ?: DISABLED
        }
    }
}
