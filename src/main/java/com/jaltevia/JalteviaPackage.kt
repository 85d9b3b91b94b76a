/*
 * Registers the app's native modules with React Native, built on the shared application context,
 * and adds no view managers.
 */
package com.jaltevia

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Nativní moduly aplikace pro React Native: AnimeSystem a AnimeDownload. */
class JalteviaPackage : ReactPackage {
  /**
   * Each call builds new instances of both modules.
   */
  override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
    listOf(SystemModule(ctx), DownloadModule(ctx))

  override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
