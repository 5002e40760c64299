/*
 * Holds the stages of generating a concept; only Generated carries the request id, concept text,
 * ticket number and amount.
 */
package com.example.kiotodocumentos.ui

sealed interface ConceptState {
    object Idle : ConceptState
    object Loading : ConceptState
    data class Generated(
        val requestId: Int,
        val concept: String,
        val ticketNumber: String,
        val amount: Double
    ) : ConceptState
    data class Error(val msg: String) : ConceptState
}
