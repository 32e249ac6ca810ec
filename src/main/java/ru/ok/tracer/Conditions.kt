/*
 * Holds an immutable list of Condition and serializes it with Data streams. read and write use the
 * same field order, and write always emits version 1, the only version whose records carry
 * tagLimit.
 */
package ru.ok.tracer

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import ru.ok.tracer.utils.checkProbability

class Conditions(
    private val conditions: List<Condition> = emptyList()
) {
    /**
     * Returns a new Conditions; the receiver's list is left as it is, and duplicates are kept.
     */
    operator fun plus(list: List<Condition>): Conditions {
        return Conditions(conditions + list)
    }

    /**
     * Scans in list order and returns the first match whose checkProbability call also passes, so
     * a failed draw on one entry moves on to later entries with the same startEvent; returns null
     * if none qualify.
     */
    fun findByStartEvent(value: String): Condition? {
        return conditions.find {
            it.startEvent == value && checkProbability(it.probability)
        }
    }

    companion object {
        @Throws(IOException::class)
        fun read(inStream: DataInputStream): Conditions {
            val result = ArrayList<Condition>()
            val version = inStream.readInt()
            val size = inStream.readInt()

            // A size of zero or less yields an empty result.
            for (i in 0 until size) {
                val condition = Condition.Builder()
                    .setTag(inStream.readUTF())
                    .setProbability(inStream.readLong())
                    .setStartEvent(inStream.readUTF())
                    .setInterestingEvent(inStream.readUTF())
                    .setInterestingDuration(inStream.readLong())
                    .setTagLimit(if (version == 1) inStream.readInt() else -1)
                result.add(condition.build())
            }

            return Conditions(result)
        }

        @Throws(IOException::class)
        fun write(outStream: DataOutputStream, value: Conditions) {
            val conditions = value.conditions
            outStream.writeInt(1) // version
            outStream.writeInt(conditions.size)
            for (condition in conditions) {
                outStream.writeUTF(condition.tag)
                outStream.writeLong(condition.probability)
                outStream.writeUTF(condition.startEvent)
                outStream.writeUTF(condition.interestingEvent)
                outStream.writeLong(condition.interestingDuration)
                outStream.writeInt(condition.tagLimit)
            }
        }
    }
}
