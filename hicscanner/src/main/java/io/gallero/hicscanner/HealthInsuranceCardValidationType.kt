package io.gallero.hicscanner

/**
 * How the recognized fields are validated; only [code] is handed to native code.
 */
enum class HealthInsuranceCardValidationType(val code: Int) {
    /** No validation: a result with at least one field read succeeds. */
    NONE(0),

    /** The fields must meet the European Health Insurance Card's rules. */
    EHIC(1)
}
