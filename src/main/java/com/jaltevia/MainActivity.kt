package com.jaltevia

import com.facebook.react.ReactActivity

/** Spouštěcí aktivita: hostí JS komponentu "Jaltevia". */
class MainActivity : ReactActivity() {
  /**
   * Must match the name the JS side registers its root component under.
   */
  override fun getMainComponentName(): String = "Jaltevia"
}
