/*
 * Inserting or reordering entries would shift the native code each of them receives.
 */
package io.gallero.hicscanner.model

/**
 * Outcome of a recognition, in the order of its native codes 0 to 2.
 */
enum class HealthInsuranceCardDetectionStatus {
    SUCCESS,
    FAILED_DETECTION,
    FAILED_VALIDATION
}
