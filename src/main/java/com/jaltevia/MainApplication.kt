/*
 * Hands React Native its host: the packages whose native modules JS can call, the JS entry module
 * named index, and build flags for developer support, the new architecture and Hermes. On start it
 * initialises SoLoader with the merged library mapping before React Native loads native code.
 */
package com.jaltevia

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

/** Aplikace: předá React Native své balíčky a nahraje nativní knihovny. */
class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), JalteviaPackage())
      override fun getJSMainModuleName(): String = "index"
      override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG
      override val isNewArchEnabled: Boolean = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED
      override val isHermesEnabled: Boolean = BuildConfig.IS_HERMES_ENABLED
    }

  override fun onCreate() {
    super.onCreate()
    // Under Robolectric, ShadowSoLoader replaces this init with a no-op, since the JVM has no
    // native libraries to load.
    SoLoader.init(this, OpenSourceMergedSoMapping)
  }
}
