package com.alvovia.dropletsdk.Model

import java.util.Date

class ActivationData
/**
 * Prevent outside instantiation.
 *
 * @param signature Activation signature
 */
internal constructor(val signature: String, val dateActivated: Date)
