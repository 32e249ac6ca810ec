package ru.pelraro.logic.cmd.attachments

import java.io.Serializable

/** Upload progress of one file; max is -1 while unknown. */
class ProgressData(val fileName: String?, val progress: Long, val max: Long) : Serializable {
    /**
     * A max of 0 counts as known. Only negative values mean unknown.
     */
    fun hasMax() = max >= 0
}
