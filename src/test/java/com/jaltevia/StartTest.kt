/*
 * Checks that the application created from the manifest exposes both native modules under their JS
 * names. It also checks that the launcher activity is a ReactActivity and that the app is labelled
 * Jaltevia.
 */
package com.jaltevia

import com.facebook.react.ReactActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test fun applicationHandsItsModulesToReactNativeAndLaunchesMainActivity() {
    val js = Js() // the MainApplication that Robolectric created from the manifest
    assertTrue(js.module("AnimeSystem") is SystemModule)
    assertTrue(js.module("AnimeDownload") is DownloadModule)
    val pm = js.app.packageManager
    // The launcher is loaded by its class name, so the check covers any ReactActivity subclass.
    val launcher = pm.getLaunchIntentForPackage(js.app.packageName)!!.component!!.className
    assertTrue(ReactActivity::class.java.isAssignableFrom(Class.forName(launcher)))
    assertEquals("Jaltevia", js.app.applicationInfo.loadLabel(pm))
  }
}
