package ru.ok.tracer.utils

import kotlin.random.Random

/** The sampling decision: probability is a percentage, so 0 never passes and 100 always does. */
fun checkProbability(probability: Long): Boolean = Random.nextLong(100) < probability
