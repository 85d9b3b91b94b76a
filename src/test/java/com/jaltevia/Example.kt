/*
 * Splits the calls property on semicolons and whitespace, finds each method by reflection, turns
 * the words into its arguments and invokes it. Each promise is awaited before the next call, so
 * the calls run in order. Device events that Js records during a call are printed, then cleared.
 */
package com.jaltevia

import android.media.AudioManager
import android.view.WindowInsets
import android.view.WindowManager
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.jaltevia.Js.Answer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start command: plays the JS host's part. Calls the methods named in -Dcalls
 *  ("Module.method arg ...; ...") by their JS names, as the bridge would, prints each promise's
 *  answer and each device event, then the state that the setters change. */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test fun run() {
    val js = Js()
    for (call in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
      val words = call.split(Regex("\\s+"))
      val (module, name) = words[0].split('.')
      val m = js.module(module)
      // Picks the first public method with that name that carries @ReactMethod, so overloads are
      // not told apart.
      val method = m.javaClass.methods.first { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
      val answer = Answer()
      var i = 1
      // Each parameter takes the next word in order, except the promise, which takes none: for a
      // boolean then a double, the words true 2 give true and 2.0.
      val args = method.parameterTypes.map {
        when (it) {
          Promise::class.java -> answer.promise
          java.lang.Boolean.TYPE -> words[i++].toBoolean()
          java.lang.Double.TYPE -> words[i++].toDouble()
          // An array is written comma-separated, as a,b,c, and becomes a list of strings.
          ReadableArray::class.java -> JavaOnlyArray.from(words[i++].split(','))
          else -> words[i++]
        }
      }
      method.invoke(m, *args.toTypedArray())
      // get blocks until the answer comes, up to Answer's timeout.
      println("$call -> " + if (Promise::class.java !in method.parameterTypes) "done"
        else try { "resolved ${answer.get()}" } catch (e: Exception) { "rejected $e" })
      js.events.forEach { (event, value) -> println("event $event $value") }
      js.events.clear()
    }
    val w = js.activity.window
    val audio = js.app.getSystemService(AudioManager::class.java)!!
    val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
    println("requestedOrientation=${js.activity.requestedOrientation}" +
      " keepScreenOn=${w.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0}" +
      " windowBrightness=${w.attributes.screenBrightness}" +
      " systemBarsHidden=${w.decorView.windowInsetsController!!.requestedVisibleTypes and bars == 0}" +
      " mediaVolume=${audio.getStreamVolume(AudioManager.STREAM_MUSIC)}/${audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}")
  }
}
