/*
 * Tests downloads end to end against a local HTTP server that serves byte arrays from a map and
 * counts requests. One test fetches two segments, remuxes them into one MP4 and reads the sample
 * counts back with media3's Mp4Extractor. Others call pull directly to check that a large file is
 * fetched in several requests, or in one when Range is ignored, and check that a 404 or a stop
 * rejects the promise.
 */
package com.jaltevia

import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.mp4.Mp4Extractor
import androidx.media3.extractor.text.SubtitleParser
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap
import com.jaltevia.Js.Answer
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadModuleTest {
  private val js = Js()
  private val dl = js.module("AnimeDownload") as DownloadModule
  private val files = HashMap<String, ByteArray>()
  private val requests = AtomicInteger()
  /**
   * When false, the server ignores Range headers and answers 200 with the whole body.
   */
  private var ranges = true

  // A local HTTP server for [files], answering Range requests with 206 unless [ranges] is off.
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { ex ->
      requests.incrementAndGet()
      val body = files[ex.requestURI.path]
      // bytes=100-199 splits into 100 and 199; bytes=100- splits into 100 and an empty end, which
      // falls back to the last byte.
      val range = ex.requestHeaders.getFirst("Range")?.takeIf { ranges }?.removePrefix("bytes=")?.split("-")
      if (body == null) {
        ex.sendResponseHeaders(404, -1)
      } else {
        val from = range?.get(0)?.toInt() ?: 0
        // The end is clamped to the last byte: for a 1000-byte body, bytes=900-2000 sends bytes
        // 900 to 999, 100 in all.
        val to = range?.get(1)?.takeIf { it.isNotEmpty() }?.toInt()?.coerceAtMost(body.size - 1) ?: (body.size - 1)
        if (range != null) ex.responseHeaders.add("Content-Range", "bytes $from-$to/${body.size}")
        ex.sendResponseHeaders(if (range != null) 206 else 200, (to - from + 1).toLong())
        ex.responseBody.write(body, from, to - from + 1)
      }
      ex.close()
    }
    // A cached pool lets several range requests be served at the same time instead of on the
    // single dispatcher thread.
    executor = Executors.newCachedThreadPool()
    start()
  }
  private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

  @After fun stopServer() = server.stop(0)

  private fun download(vararg paths: String) =
    Answer().also { dl.download(JavaOnlyArray.of(*paths.map(::url).toTypedArray()), "ep1", it.promise) }

  @Test fun downloadRemuxesSegmentsIntoOneMp4() {
    val ts = javaClass.getResource("/video.ts")!!.readBytes()
    // The cut falls inside a packet, so the remux must read both segments as one continuous
    // stream.
    files["/a.ts"] = ts.copyOfRange(0, 3001) // not on a 188-byte packet boundary
    files["/b.ts"] = ts.copyOfRange(3001, ts.size)
    val saved = download("/a.ts", "/b.ts").get() as ReadableMap
    val mp4 = File(URI(saved.getString("uri")!!))
    assertEquals(mp4.length().toDouble(), saved.getDouble("bytes"), 0.0)
    // The resource's 5 video and 9 audio samples must all reach the MP4.
    assertEquals(mapOf("video/avc" to 5, "audio/mp4a-latm" to 9), samples(mp4))
    assertFalse(File(js.app.cacheDir, "ep1.0.ts").exists())
  }

  /** Sample count per track of an MP4, as media3's Mp4Extractor reads it. */
  private fun samples(mp4: File): Map<String, Int> {
    val tracks = ArrayList<Pair<RemuxTrack, IntArray>>()
    extract(Mp4Extractor(SubtitleParser.Factory.UNSUPPORTED), SegmentsSource(listOf(mp4)), object : ExtractorOutput {
      // Each track gets its own counter, raised once for each sample the extractor writes.
      override fun track(id: Int, type: Int) = IntArray(1).let { n -> RemuxTrack { _, _, _, _, _, _ -> n[0]++ }.also { tracks += it to n } }
      override fun endTracks() {}
      override fun seekMap(seekMap: SeekMap) {}
    }) { false }
    return tracks.associate { (t, n) -> t.format!!.sampleMimeType!! to n[0] }
  }

  private fun pullBig() {
    // Seeded, so the same 3 MiB arrive on every run.
    files["/big"] = Random(1).nextBytes(3 shl 20)
    val out = File(js.app.cacheDir, "big")
    pull(DefaultHttpDataSource.Factory(), url("/big"), out) { false }
    assertArrayEquals(files["/big"], out.readBytes())
  }

  @Test fun splitPullsOneFileAsSeveralRanges() {
    pullBig()
    assertTrue(requests.get() > 2)
  }

  @Test fun splitFallsBackToOneConnectionWhenRangeIsIgnored() {
    ranges = false
    pullBig()
    assertEquals(2, requests.get()) // the probe, then the whole file over one connection
  }

  @Test fun missingSegmentRejects() {
    val e = assertThrows(Exception::class.java) { download("/missing.ts").get() }
    assertTrue(e.message!!.contains("404"))
  }

  @Test fun stopRejectsWithStopped() {
    files["/a.ts"] = javaClass.getResource("/video.ts")!!.readBytes()
    val answer = download("/a.ts")
    // download clears the flag before it starts its thread, so this later stop is seen at the
    // worker's next check.
    dl.stop()
    assertThrows(Stopped::class.java) { answer.get() }
  }
}
