/*
 * Calls the system module's methods against Robolectric's activity, window, audio, sensor,
 * settings and connectivity services and checks the state each call leaves or the value its
 * promise resolves to. Device events are read from the list that Js records.
 */
package com.jaltevia

import android.content.Context
import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.provider.Settings
import android.view.WindowInsets
import android.view.WindowManager
import com.jaltevia.Js.Answer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class SystemModuleTest {
  private val js = Js()
  private val sys = js.module("AnimeSystem") as SystemModule
  private val activity = js.activity
  private val cm = js.app.getSystemService(ConnectivityManager::class.java)!!

  /**
   * Returns the resolved value, or throws the rejection.
   */
  private fun answer(call: (Answer) -> Unit) = Answer().also(call).get()

  @Test fun setOrientation() {
    sys.setOrientation("landscape")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.requestedOrientation)
  }

  // The phone reports its tilt through the accelerometer, as OrientationEventListener reads it.
  private val sensors = activity.getSystemService(SensorManager::class.java)
  /**
   * Registers an accelerometer, so listeners on the sensor manager receive what tilt sends.
   */
  private val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(sensors).addSensor(it) }
  /**
   * Sends gravity along x and y in m/s²: 9.8 on y means held upright, 9.8 on x means lying on its
   * side.
   */
  private fun tilt(x: Float, y: Float) =
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, floatArrayOf(x, y, 0f)).build())

  @Test fun lockUntilTurnedHoldsUntilThePhoneIsTurned() {
    // Auto-rotate is on, so the lock may end once the phone is turned.
    Settings.System.putInt(js.app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
    sys.lockUntilTurned("landscape")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
    tilt(0f, 9.8f) // upright
    // Still upright, so the landscape lock holds.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
    tilt(9.8f, 0f) // on its side
    // On its side, the lock gives way to full user rotation.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.requestedOrientation)
  }

  @Test fun lockUntilTurnedStaysLockedWithAutoRotateOff() {
    // With auto-rotate off, the tilt leaves portrait fixed.
    Settings.System.putInt(js.app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
    sys.lockUntilTurned("portrait")
    tilt(0f, 9.8f)
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
  }

  @Test fun setImmersive() {
    val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
    sys.setImmersive(true)
    val ctrl = activity.window.insetsController!!
    assertEquals(0, ctrl.requestedVisibleTypes and bars)
    sys.setImmersive(false)
    assertEquals(bars, ctrl.requestedVisibleTypes and bars)
  }

  @Test fun setKeepAwake() {
    sys.setKeepAwake(true)
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    sys.setKeepAwake(false)
    assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  @Test fun brightness() {
    sys.setBrightness(0.3)
    assertEquals(0.3, answer { sys.getBrightness(it.promise) } as Double, 1e-6)
  }

  @Test fun brightnessClampsAndMinusOneFallsBackToTheSystem() {
    // 7.0 reads back as 1.0, and 0.0 as 0.01.
    sys.setBrightness(7.0)
    assertEquals(1.0, answer { sys.getBrightness(it.promise) })
    sys.setBrightness(0.0)
    assertEquals(0.01, answer { sys.getBrightness(it.promise) } as Double, 1e-6)
    // At -1 the window follows the system, and the 0–255 setting reads back as 51 / 255 = 0.2.
    Settings.System.putInt(js.app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 51)
    sys.setBrightness(-1.0)
    assertEquals(-1f, activity.window.attributes.screenBrightness)
    assertEquals(0.2, answer { sys.getBrightness(it.promise) })
  }

  @Test fun volume() {
    val audio = js.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    sys.setVolume(0.6)
    // 0.6 of 15 steps is 9, which reads back as 9 / 15 = 0.6.
    assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC)) // of 15
    assertEquals(0.6, answer { sys.getVolume(it.promise) })
  }

  @Test fun appVersion() {
    assertEquals(BuildConfig.VERSION_NAME, answer { sys.appVersion(it.promise) })
  }

  private fun internet(on: Boolean) {
    val caps = NetworkCapabilities.Builder()
    if (on) caps.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps.build())
  }

  @Test fun isOnline() {
    internet(true)
    assertEquals(true, answer { sys.isOnline(it.promise) })
    internet(false)
    assertEquals(false, answer { sys.isOnline(it.promise) })
  }

  @Test fun onlineEventIsSentOnlyOnAChange() {
    val net = cm.activeNetwork!!
    internet(true)
    // Available, unchanged capabilities, then lost give just two events, so a repeated online
    // state is not sent again.
    shadowOf(cm).networkCallbacks.forEach { it.onAvailable(net) }
    shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(net, cm.getNetworkCapabilities(net)!!) }
    internet(false)
    shadowOf(cm).networkCallbacks.forEach { it.onLost(net) }
    assertEquals(listOf("at.online" to true, "at.online" to false), js.events)
  }

  @Test fun isMetered() {
    // An active, connected Wi-Fi network is expected to read as not metered.
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
      NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    assertEquals(false, answer { sys.isMetered(it.promise) })
  }
}
