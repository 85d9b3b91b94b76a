package com.jaltevia

import android.content.pm.ActivityInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SystemModuleTest {
  private val js = Js()
  private val sys = js.module("AnimeSystem") as SystemModule

  @Test fun setOrientation() {
    sys.setOrientation("landscape")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, js.activity.requestedOrientation)
  }
}
