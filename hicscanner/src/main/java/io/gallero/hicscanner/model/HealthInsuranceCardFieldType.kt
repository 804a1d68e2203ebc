/*
 * Entries are matched to native codes by position, so inserting or reordering one changes how
 * every later code is read.
 */
package io.gallero.hicscanner.model

/**
 * The fields on the front of a health insurance card, in the order of their native codes 0 to 7.
 */
enum class HealthInsuranceCardFieldType {
    SURNAME,
    GIVEN_NAME,
    DATE_OF_BIRTH,
    PERSONAL_IDENTIFICATION_NUMBER,
    INSTITUTION_NUMBER,
    INSTITUTION_NAME,
    CARD_NUMBER,
    CARD_EXPIRATION_DATE
}
