/*
 * Payloads expose whether they are usable through an `isValid` check.
 */
package app.picker

interface Validatable {
	val isValid: Boolean
}
