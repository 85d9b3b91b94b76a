/*
 * React Native module that exposes window, orientation, brightness, audio volume and connectivity
 * controls to JavaScript. Calls that touch the window go through onActivity, which drops the call
 * when no activity is attached and otherwise runs it on the UI thread. setOrientation and
 * lockUntilTurned share turnWatch, and each of them disables any pending listener before
 * requesting a new orientation. A default-network callback registered at construction calls
 * report, which emits "at.online" only when the online value changes. invalidate unregisters that
 * callback and disables turnWatch.
 */
package com.jaltevia

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.provider.Settings
import android.view.OrientationEventListener
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/** Pokroky systému: pevná orientace (zámek proti autorotaci), celá
 *  obrazovka bez systémových lišt (sticky immersive) a "necháme svítit". */
class SystemModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

  override fun getName() = "AnimeSystem"

  /**
   * When no activity is attached the call does nothing. Otherwise the block runs later on the UI
   * thread, so callers get no result and no error back.
   */
  private fun onActivity(block: (Activity) -> Unit) {
    val a = currentActivity ?: return
    a.runOnUiThread { block(a) }
  }

  @ReactMethod fun setOrientation(mode: String) = onActivity {
    // Cancels a pending lockUntilTurned watch so it cannot later replace this explicit choice with
    // FULL_USER.
    turnWatch?.disable(); turnWatch = null
    it.requestedOrientation = when (mode) {
      "landscape" -> ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
      "auto" -> ActivityInfo.SCREEN_ORIENTATION_FULL_USER
      else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
  }

  /** Divácký mód: dokud mobil není skutečně natočený do požadované
   *  orientace, tvrdě ji drží; až ho user natočí, povolí autorotaci. */
  private var turnWatch: OrientationEventListener? = null
  @ReactMethod fun lockUntilTurned(mode: String) = onActivity { a ->
    turnWatch?.disable(); turnWatch = null
    val landscape = mode == "landscape"
    a.requestedOrientation = if (landscape)
      ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    // Auto-rotate vypnutý (systémové nastavení) → lockneme napořád.
    val autoOff = try {
      // The lock is released only when this setting reads exactly 1. Any other value, or a failed
      // read, keeps the orientation locked permanently.
      Settings.System.getInt(ctx.contentResolver,
        Settings.System.ACCELEROMETER_ROTATION) != 1
    } catch (_: Exception) { true }
    if (autoOff) return@onActivity
    val watch = object : OrientationEventListener(a) {
      override fun onOrientationChanged(deg: Int) {
        // The listener reports ORIENTATION_UNKNOWN when no angle can be determined, for example
        // when the phone lies flat, so there is nothing to compare.
        if (deg == ORIENTATION_UNKNOWN) return
        // Natočeno = do 30° od cílové orientace
        // (šířka: 90°/270°, výška: 0°).
        val turned = if (landscape)
          ((deg in 60..120) || (deg in 240..300))
        else
          !(deg > 30 && deg < 330)
        // With a landscape target, 95° falls in 60..120 and releases the lock, while 45° matches
        // neither range and the lock stays. With a portrait target, 20° or 340° release it.
        if (turned) {
          disable()
          // The field is cleared only if it still holds this listener, so a watch started by a
          // later call is not dropped.
          if (turnWatch === this) turnWatch = null
          a.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        }
      }
    }
    // If no sensor can report orientation, the locked orientation set above stays and no watch is
    // stored.
    if (watch.canDetectOrientation()) {
      turnWatch = watch
      watch.enable()
    }
  }

  @ReactMethod fun setImmersive(on: Boolean) = onActivity {
    val ctrl = WindowCompat.getInsetsController(it.window, it.window.decorView)
    if (on) {
      // A swipe shows the bars temporarily instead of ending immersive mode.
      ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      ctrl.hide(WindowInsetsCompat.Type.systemBars())
    } else ctrl.show(WindowInsetsCompat.Type.systemBars())
  }

  @ReactMethod fun setKeepAwake(on: Boolean) = onActivity {
    if (on) it.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    else it.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  // Jas okna v rozmezí 0..1 (WindowManager.LayoutParams.screenBrightness).
  // -1 = "použij systémový jas".
  @ReactMethod fun setBrightness(value: Double) = onActivity {
    val lp = it.window.attributes
    // A negative value hands control back to the system brightness. Other values are clamped to
    // 0.01..1, so 0 becomes 0.01 and 1.7 becomes 1.
    lp.screenBrightness = if (value < 0) -1f else value.toFloat().coerceIn(0.01f, 1f)
    // The attributes must be assigned back to the window for the change to take effect.
    it.window.attributes = lp
  }

  /** Přečte jas okna (0..1); -1 nebo žádné okno → přečti systémový jas. */
  @ReactMethod fun getBrightness(promise: Promise) {
    val cur = currentActivity?.window?.attributes?.screenBrightness ?: -1f
    if (cur >= 0f) { promise.resolve(cur.toDouble()); return }
    var sys = 0.5
    try {
      // The setting is divided by 255, so 128 gives about 0.502. If the read fails, 0.5 is
      // returned.
      sys = Settings.System.getInt(ctx.contentResolver,
        Settings.System.SCREEN_BRIGHTNESS) / 255.0
    } catch (_: Exception) {}
    promise.resolve(sys)
  }

  /**
   * The service is looked up again on every access.
   */
  private val audio: AudioManager
    get() = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  // Systémová hlasitost zvuku (rozsah 0..1 → STREAM_MUSIC).
  @ReactMethod fun setVolume(value: Double) {
    val a = audio
    val max = a.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    // With max 15, a value of 0.5 gives round(7.5) = 8, and 1.3 is clamped to 1 and gives 15.
    val idx = Math.round(value.coerceIn(0.0, 1.0) * max).toInt()
    if (idx != a.getStreamVolume(AudioManager.STREAM_MUSIC))
      // Flags 0 change the volume without showing the system volume UI.
      a.setStreamVolume(AudioManager.STREAM_MUSIC, idx, 0)
  }

  @ReactMethod fun getVolume(promise: Promise) {
    val a = audio
    // The minimum of 1 prevents division by zero if the stream reports a maximum of 0.
    val max = a.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    promise.resolve(a.getStreamVolume(AudioManager.STREAM_MUSIC).toDouble() / max)
  }

  @ReactMethod fun appVersion(promise: Promise) = promise.resolve(appVersionName(ctx))

  @ReactMethod fun isOnline(promise: Promise) = promise.resolve(online(ctx))

  // Reaktivní online/offline: event "at.online" (true/false) při změně
  // stavu připojení, hlídané přes NetworkCallback.
  private var lastOnline: Boolean? = null

  private val netWatch = object : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) = report()
    override fun onLost(network: Network) = report()
    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = report()
  }

  init {
    val cm = ctx.getSystemService(ConnectivityManager::class.java)
    cm?.registerDefaultNetworkCallback(netWatch)
  }

  // Reload kontextu vytvoří modul znovu: posluchače starého modulu odhlásíme.
  override fun invalidate() {
    turnWatch?.disable()
    ctx.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(netWatch)
    super.invalidate()
  }

  private fun report() {
    val o = online(ctx)
    // lastOnline starts as null, so the first report always emits an event.
    if (o == lastOnline) return              // bez změny nešpiní JS bridge
    lastOnline = o
    emitEvent(ctx, "at.online", o)
  }

  @ReactMethod fun isMetered(promise: Promise) {
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    promise.resolve(cm.isActiveNetworkMetered)
  }

}
