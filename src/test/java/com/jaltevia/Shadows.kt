package com.jaltevia

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Stand-in for React Native's native library loader: the JVM has no .so files to load. */
@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    /**
     * Does nothing, so MainApplication.onCreate can run on the JVM.
     */
    @JvmStatic @Implementation fun init(ctx: Context, mapping: ExternalSoMapping) {}
  }
}

/** Stand-in for libreactnativejni's maps: a JavaOnlyMap where the bridge makes a native one. */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    /**
     * Lets DownloadModule's result be read back in tests as a ReadableMap.
     */
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
  }
}
