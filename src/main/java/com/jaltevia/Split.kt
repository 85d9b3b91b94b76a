/*
 * Downloads one HTTP resource by splitting it into byte ranges that pool threads fetch into memory
 * while the caller reads them back in order. open either passes everything through a single
 * connection, or probes the first chunk, learns the full size from Content-Range and starts one
 * task for each remaining range. read serves the probe connection first, then each part as its
 * bytes arrive. Each part shares filled, error and a condition with its fetch task, and the closed
 * flag stops both sides. pull drives one instance from open to close, copying every byte into a
 * file.
 */
package com.jaltevia

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.HttpUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** Reads one HTTP resource as several byte ranges, so one file pulls as
 *  several concurrent ones. */
@OptIn(UnstableApi::class)
private class Split(private val net: HttpDataSource.Factory) :
    BaseDataSource(true) {
    /**
     * Buffer for one range: its fetch thread appends bytes and raises filled, while the reading
     * thread copies out from taken up to filled.
     */
    private class Part(val spec: DataSpec, size: Int) {
        val buf = ByteArray(size)
        @Volatile var filled = 0
        var taken = 0
        /**
         * Set only after retries are used up; bytes already filled are still served before the
         * error is thrown.
         */
        @Volatile var error: IOException? = null
        var task: Future<*>? = null
        val lock = ReentrantLock()
        val more = lock.newCondition()
    }
    private var spec: DataSpec? = null
    private var parts: List<Part> = emptyList()
    private var direct: HttpDataSource? = null
    private var directLeft = 0L
    /**
     * Index of the part that read is currently draining.
     */
    private var partAt = 0
    private var opened = false
    /**
     * Fetch threads read this without the lock, so it is volatile; setting it ends their loops and
     * any wait in await.
     */
    @Volatile private var closed = false
    @Throws(HttpDataSource.HttpDataSourceException::class)
    override fun open(dataSpec: DataSpec): Long {
        spec = dataSpec; closed = false
        transferInitializing(dataSpec)
        // Requests of unknown length or longer than 1L shl 20 bytes try the split path; shorter
        // ones use a single connection.
        val len = if (dataSpec.length == C.LENGTH_UNSET.toLong() || dataSpec.length > 1L shl 20)
            ranged(dataSpec) else plain(dataSpec)
        opened = true
        transferStarted(dataSpec)
        return len
    }
    private fun plain(dataSpec: DataSpec): Long {
        direct = net.createDataSource()
        directLeft = direct!!.open(dataSpec)
        return directLeft
    }
    private fun ranged(dataSpec: DataSpec): Long {
        val base = dataSpec.position
        val probe = net.createDataSource()
        direct = probe
        probe.open(dataSpec.buildUpon().setLength(CHUNK).build())
        // Only a 206 reply is used here. total is the absolute end offset, capped at base plus the
        // requested length when one was given; any other reply, or a size that is unusable or not
        // past base, leaves it unset.
        val total = if (probe.responseCode == 206)
            HttpUtil.getDocumentSize(header(probe, "Content-Range")).takeIf { it > base && it != C.LENGTH_UNSET.toLong() }?.let {
                if (dataSpec.length == C.LENGTH_UNSET.toLong()) it else minOf(it, base + dataSpec.length)
            } ?: C.LENGTH_UNSET.toLong()
        else C.LENGTH_UNSET.toLong()
        // Unknown size or too large to split: drop the probe and read the
        // whole range over a single connection.
        if (total == C.LENGTH_UNSET.toLong() || total - base - CHUNK > MAX_SPLIT) {
            direct = null
            probe.close()
            return plain(dataSpec)
        }
        // The probe connection, already open on the first CHUNK bytes, stays as direct and serves
        // those bytes first.
        directLeft = minOf(CHUNK, total - base)
        val rest = total - base - directLeft
        if (rest > 0) {
            // The probe's first chunk counts as one of the parts.
            val n = minOf(MAX_PARTS - 1L, (rest + CHUNK - 1) / CHUNK)
            // Parts are near-equal: with base 0 and a 10 MiB total, rest is 9961472, which needs
            // 19 chunks, so n is capped at 5, size is 1992295 and the last part holds 1992292
            // bytes.
            val size = (rest + n - 1) / n
            var at = base + directLeft
            val made = ArrayList<Part>()
            while (at < total) {
                val len = minOf(size, total - at)
                made += Part(dataSpec.buildUpon().setPosition(at).setLength(len).build(), len.toInt())
                at += len
            }
            parts = made
            // Every part's buffer is allocated before any fetch starts, so the whole remainder, at
            // most MAX_SPLIT, is held in memory.
            for (p in made) p.task = POOL.submit { fetch(p) }
        }
        return total - base
    }
    private fun fetch(p: Part) {
        var fails = 0
        while (!closed && p.filled < p.buf.size) {
            val ds = net.createDataSource()
            try {
                // Each attempt reopens from the first missing byte, so a retry resumes the range
                // instead of restarting it.
                ds.open(p.spec.buildUpon().setPosition(p.spec.position + p.filled).setLength((p.buf.size - p.filled).toLong()).build())
                while (!closed && p.filled < p.buf.size) {
                    val n = ds.read(p.buf, p.filled, p.buf.size - p.filled)
                    if (n == C.RESULT_END_OF_INPUT)
                        throw IOException("range ended ${p.buf.size - p.filled} bytes early")
                    // Raising filled under the lock and signalling wakes a reader blocked in
                    // await.
                    p.lock.withLock { p.filled += n; p.more.signalAll() }
                }
            } catch (e: Exception) {
                // Allows up to three attempts in total. Once the source is closed or the thread
                // interrupted, or after the third failure, the error is recorded and the reader
                // woken.
                if (!closed && !Thread.currentThread().isInterrupted && ++fails <= 2) continue
                p.lock.withLock {
                    p.error = e as? IOException ?: IOException(e); p.more.signalAll()
                }
            } finally {
                try { ds.close() } catch (ignored: Exception) {}
            }
            // Reached after the range is full or the source is closed.
            return
        }
    }
    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        direct?.let { ds ->
            if (directLeft != 0L) {
                val want = if (directLeft == C.LENGTH_UNSET.toLong()) length else minOf(length.toLong(), directLeft).toInt()
                val n = ds.read(buffer, offset, want)
                if (n != C.RESULT_END_OF_INPUT) {
                    if (directLeft != C.LENGTH_UNSET.toLong()) directLeft -= n
                    bytesTransferred(n); return n
                }
                // With parts waiting behind it, a short first range would leave a gap, so it
                // fails; in single-connection mode end of input is simply the end.
                if (directLeft > 0 && parts.isNotEmpty()) throw IOException("first range ended $directLeft bytes early")
                directLeft = 0
            }
        }
        while (partAt < parts.size) {
            val p = parts[partAt]
            if (p.taken == p.buf.size) { partAt++; continue }
            // await returns filled, so n is bounded both by the bytes that have arrived and by
            // length.
            val n = minOf(length, await(p) - p.taken)
            p.buf.copyInto(buffer, offset, p.taken, p.taken + n)
            p.taken += n
            bytesTransferred(n)
            return n
        }
        return C.RESULT_END_OF_INPUT
    }
    private fun await(p: Part): Int = p.lock.withLock {
        var stalled = 0L
        // Waits in one-second slices. stalled counts consecutive waits that see no new bytes, so
        // 25 such waits in a row reach STALL_MS and fail, while any new byte resets the count.
        while (p.filled <= p.taken && p.error == null) {
            if (closed) throw IOException("closed")
            val had = p.filled
            try {
                p.more.await(1, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                throw InterruptedIOException()
            }
            if (p.filled == had) stalled += 1_000 else stalled = 0
            if (stalled >= STALL_MS) throw IOException("range stalled")
        }
        // The loop can end on an error with no new bytes; bytes that arrived before the error are
        // returned first.
        if (p.filled <= p.taken) throw p.error ?: IOException("range failed")
        p.filled
    }
    override fun getUri(): Uri? = direct?.uri ?: spec?.uri
    override fun getResponseHeaders(): Map<String, List<String>> = direct?.responseHeaders ?: emptyMap()
    @Throws(HttpDataSource.HttpDataSourceException::class)
    override fun close() {
        closed = true
        // cancel(true) interrupts fetch threads blocked in network reads, while closed stops them
        // between reads.
        parts.forEach { it.task?.cancel(true) }
        parts = emptyList(); partAt = 0
        val ds = direct
        direct = null
        // transferEnded runs once, even if closing the connection throws; the next line covers the
        // case where no connection is left.
        ds?.let { try { it.close() } finally { if (opened) { opened = false; transferEnded() } } }
        if (opened) { opened = false; transferEnded() }
    }
    /**
     * Header names are matched ignoring case, and only the first value is used.
     */
    private fun header(ds: HttpDataSource, name: String) =
        ds.responseHeaders.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()
    companion object {
        // Largest remainder after the first chunk that is still split into parts.
        const val MAX_SPLIT = 32L shl 20
        // Length of the probe range, and the unit that decides how many parts the rest needs.
        const val CHUNK = 512L * 1024
        const val MAX_PARTS = 6
        const val STALL_MS = 25_000L
        // Daemon threads, so pending fetches do not keep the JVM from exiting.
        val POOL: ExecutorService = Executors.newCachedThreadPool {
            Thread(it, "at-range").apply { isDaemon = true }
        }
    }
}

/** Pulls [url] through [Split] into [file]; once [stopped] answers true,
 *  the next read ends with [Stopped]. */
fun pull(net: HttpDataSource.Factory, url: String, file: File, stopped: () -> Boolean) {
    val split = Split(net)
    try {
        // Opens the whole resource from position 0 with unknown length, so the split path is
        // always tried first.
        split.open(DataSpec(Uri.parse(url)))
        FileOutputStream(file).use { out ->
            val buf = ByteArray(1 shl 16)
            while (true) {
                // The stop check runs before each read of up to 64 KiB, so stopping takes effect
                // between reads, and close still runs in finally.
                if (stopped()) throw Stopped()
                val n = split.read(buf, 0, buf.size)
                if (n == C.RESULT_END_OF_INPUT) break
                out.write(buf, 0, n)
            }
        }
    } finally {
        split.close()
    }
}
