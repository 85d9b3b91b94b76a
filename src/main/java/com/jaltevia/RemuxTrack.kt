/*
 * Collects the sample bytes an extractor pushes into one growing byte buffer. When sampleMetadata
 * marks a sample complete, it passes that sample's span of the buffer to the onSample callback,
 * then keeps only the bytes that belong to later samples. The callback receives the internal
 * buffer itself, so it must finish with those bytes before it returns. write takes the same sample
 * arguments plus a muxer and dereferences token with !!, so token must be set before it runs.
 */
package com.jaltevia

import android.media.MediaCodec
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.TrackOutput
import androidx.media3.muxer.Mp4Muxer
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.MuxerException
import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer

/** Buffers one track into whole samples:
 *  the extractor gives fragments, possibly
 *  split at buffer edges, and the muxer wants each sample written once. */
class RemuxTrack(private val onSample: (RemuxTrack, Long, Int, ByteArray, Int, Int) -> Unit) : TrackOutput {
    var token: Int? = null
    var format: Format? = null
    var lastUs = 0L
    private var buf = ByteArray(0x40000)
    private var len = 0
    private fun room(n: Int) {
        // Grows to double the old size, or to exactly the needed size when doubling falls short:
        // size 1000, len 900 and n 1500 give max(2000, 2400) = 2400.
        if (len + n > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, len + n))
    }
    override fun format(format: Format) {
        this.format = format
    }
    @Throws(IOException::class)
    override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
        room(length)
        val read = input.read(buf, len, length)
        // End of input is passed back only when the caller allows it; otherwise a sample has been
        // cut short and this throws EOFException.
        if (read == C.RESULT_END_OF_INPUT) {
            if (allowEndOfInput) return read
            throw EOFException()
        }
        len += read
        return read
    }
    override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
        room(length); data.readBytes(buf, len, length); len += length
    }
    override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
        // The sample ends offset bytes before the end of the buffer: len 1000, size 600 and offset
        // 100 give start 300, so the sample is bytes 300 to 899, and bytes 900 to 999 move to the
        // front, leaving len 100. Any bytes before start are dropped.
        val start = len - offset - size
        if (start >= 0 && size > 0) onSample(this, timeUs, flags, buf, start, size)
        buf.copyInto(buf, 0, len - offset, len)
        len = offset
    }
    /** Hands one finished sample to the muxer and tracks the timestamp. */
    @Throws(MuxerException::class)
    fun write(muxer: Mp4Muxer, timeUs: Long, flags: Int, data: ByteArray, from: Int, size: Int) {
        val info = BufferInfo(timeUs, size, if (flags and C.BUFFER_FLAG_KEY_FRAME != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
        muxer.writeSampleData(token!!, ByteBuffer.wrap(data, from, size).slice(), info)
        // lastUs holds the largest timestamp written so far, so a sample with an earlier timestamp
        // never lowers it.
        lastUs = maxOf(lastUs, timeUs)
    }
}
