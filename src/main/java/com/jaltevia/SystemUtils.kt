package com.jaltevia

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.facebook.react.bridge.ReactContext

/** Verze nainstalované aplikace (versionName). */
fun appVersionName(ctx: Context): String? =
  ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName

/** Má aktivní síť přístup k internetu? */
fun online(ctx: Context): Boolean {
  // A missing service or no active network both count as offline.
  val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
  val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
  // The network claims internet access. The claim is not checked.
  return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/** Pošle device event do JS; bez běžící JS instance nedělá nic. */
fun emitEvent(ctx: ReactContext, name: String, value: Any?) {
  // With no JS running, the event is dropped, not queued.
  if (ctx.hasActiveReactInstance()) ctx.emitDeviceEvent(name, value)
}
