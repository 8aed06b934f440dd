/*
 * Keeps the newest mono float samples in a fixed-size circular array. push stores samples only
 * after a caller sets active to true. snapshot copies the samples out oldest-first, and
 * zeroAndRelease wipes the array and turns active off. All methods that touch the array and
 * counters are synchronized.
 */
package com.dalvatro.pondwave.audio

/**
 * Circular FIFO of the most recent [maxSeconds] of mono PCM at [sampleRate].
 *
 * While deactivated, [push] is a no-op so a stray read after release
 * cannot re-accumulate audio.
 */
class PreRollRingBuffer(
    maxSeconds: Double = 10.0,
    val sampleRate: Int = 32_000,
) {
    /**
     * Truncates to whole samples, with at least one slot so the modulo steps never divide by zero;
     * the defaults give 10.0 × 32,000 = 320,000.
     */
    val capacity = maxOf(1, (maxSeconds * sampleRate).toInt())
    private val buffer = FloatArray(capacity)
    private var writePos = 0   // index of the oldest sample when the buffer is full
    private var filled = 0

    @Volatile
    var active = false

    @Synchronized
    fun push(chunk: FloatArray) {
        if (!active || chunk.isEmpty()) return
        for (sample in chunk) {
            buffer[writePos] = sample
            writePos = (writePos + 1) % capacity
            // Once filled reaches capacity it stays there, and each new sample overwrites the
            // oldest one.
            if (filled < capacity) filled++
        }
    }

    /** The buffered pre-roll, oldest-first. Empty if nothing has been pushed since the last [zeroAndRelease]. */
    @Synchronized
    fun snapshot(): FloatArray {
        if (filled == 0) return FloatArray(0)
        val out = FloatArray(filled)
        // Steps back filled slots from the cursor, adding capacity so the result stays
        // non-negative; for example, capacity 5, writePos 3 and filled 3 give start 0.
        val start = (writePos - filled + capacity) % capacity
        for (i in 0 until filled) out[i] = buffer[(start + i) % capacity]
        return out
    }

    /** Zero every slot, reset the write cursor, and deactivate. */
    @Synchronized
    fun zeroAndRelease() {
        buffer.fill(0f)
        writePos = 0
        filled = 0
        active = false
    }

    @Synchronized
    fun filledCount(): Int = filled

    fun filledSeconds(): Double = filledCount().toDouble() / sampleRate
}
