/*
 * Immutable value holding timeP, kcalP, and integer time, kcal and maxHr goals.
 */
package com.zaldetia.fithud

internal data class Goals(
    val timeP: Float, val kcalP: Float, val timeGoal: Int, val kcalGoal: Int, val maxHr: Int,
)
