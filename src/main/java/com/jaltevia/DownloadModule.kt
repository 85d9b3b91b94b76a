package com.jaltevia

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.extractor.ts.TsExtractor
import androidx.media3.muxer.Mp4Muxer
import androidx.media3.muxer.SeekableMuxerOutput
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import java.io.File
import java.io.FileOutputStream

/** Stahování videa: segmenty (MPEG-TS) přes Split do cache, pak jako
 *  jeden proud přes TsExtractor a RemuxTrack do jednoho MP4. */
class DownloadModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {

  override fun getName() = "AnimeDownload"

  /**
   * Written by stop() on the bridge thread and read on the download thread, hence volatile. One
   * flag serves every download of this module.
   */
  @Volatile private var stopped = false

  @ReactMethod fun download(urls: ReadableArray, name: String, promise: Promise) {
    // Cleared before the thread starts, so a stop() made after this call returns always reaches
    // the new download. A stop() left over from an earlier call does not.
    stopped = false
    val list = (0 until urls.size()).map { urls.getString(it) }
    Thread({
      // Cache file names depend only on name and index, so two downloads with the same name share
      // files.
      val parts = list.indices.map { File(ctx.cacheDir, "$name.$it.ts") }
      try {
        val net = DefaultHttpDataSource.Factory()
        // Segments are pulled one after another in list order. Remuxing starts only once all of
        // them are on disk.
        list.forEachIndexed { i, url -> pull(net, url, parts[i]) { stopped } }
        val out = File(ctx.filesDir, "$name.mp4")
        // Nedopsané MP4 se nedá přehrát: při chybě nebo Stopped ho smažeme.
        try { remux(parts, out) } catch (e: Exception) { out.delete(); throw e }
        // Length is read after remux has closed the file, so it is the final size.
        val saved = Saved(Uri.fromFile(out).toString(), out.length())
        promise.resolve(Arguments.createMap().apply {
          putString("uri", saved.uri)
          // JS numbers are doubles. Byte counts stay exact up to 2^53.
          putDouble("bytes", saved.bytes.toDouble())
        })
      } catch (e: Exception) {
        promise.reject(e)
      } finally {
        // Runs on success, failure and stop, so no segment outlives the call.
        parts.forEach { it.delete() }
      }
    }, "at-download").start()
  }

  /** Běžící stahování skončí při dalším čtení výjimkou Stopped. */
  @ReactMethod fun stop() {
    stopped = true
  }

  // Stopa vstoupí do muxeru s prvním vzorkem.
  private fun remux(parts: List<File>, out: File) = FileOutputStream(out).use { file ->
    val muxer = Mp4Muxer.Builder(SeekableMuxerOutput.of(file)).build()
    extract(TsExtractor(SubtitleParser.Factory.UNSUPPORTED), SegmentsSource(parts), object : ExtractorOutput {
      override fun track(id: Int, type: Int): TrackOutput = RemuxTrack { t, us, flags, data, from, size ->
        if (t.token == null) t.token = muxer.addTrack(t.format!!)
        t.write(muxer, us, flags, data, from, size)
      }
      override fun endTracks() {}
      override fun seekMap(seekMap: SeekMap) {}
    }) { stopped }
    // Closing the muxer finishes the MP4 before `use` closes the stream. If extract throws, this
    // is skipped and the caller deletes the file.
    muxer.close()
  }
}

/** Přečte celý [src] přes [extractor] do [out]; jakmile [stopped] vrátí true,
 *  další čtení skončí výjimkou Stopped. */
internal fun extract(extractor: Extractor, src: SegmentsSource, out: ExtractorOutput, stopped: () -> Boolean) {
  fun open(pos: Long) =
    DefaultExtractorInput(src, pos, pos + src.open(DataSpec.Builder().setUri(Uri.EMPTY).setPosition(pos).build()))
  extractor.init(out)
  val at = PositionHolder()
  try {
    var input = open(0)
    while (true) {
      // Stop takes effect only between reads, never inside one.
      if (stopped()) throw Stopped()
      when (extractor.read(input, at)) {
        // Any other result means continue reading from the same input.
        Extractor.RESULT_END_OF_INPUT -> break
        // TsExtractor po zjištění délky skočí zpět: otevřeme znovu od té pozice.
        Extractor.RESULT_SEEK -> { src.close(); input = open(at.position) }
      }
    }
  } finally {
    src.close()
  }
}
