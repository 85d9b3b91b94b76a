package com.jaltevia

import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The JS side of the bridge for tests and the README's example: the bridge's context on the
 *  MainApplication that Robolectric created, MainActivity as its current activity, the native
 *  modules from the application's own packages, and the device events they emit. */
class Js {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).get()
  val ctx = BridgeReactContext(app)
  val events = mutableListOf<Pair<String, Any?>>()

  init {
    // Makes MainActivity the current activity for modules that need one.
    ctx.onHostResume(activity)
    // getJSModule returns a stub whose emit records the name and value. Every other call gets a
    // default.
    ctx.initializeWithInstance(stub(CatalystInstance::class.java) { m, a ->
      if (m.name == "getJSModule") stub(a!![0] as Class<*>) { e, ea ->
        if (e.name == "emit") events += ea!![0] as String to ea[1]
        null
      } else null
    })
  }

  @Suppress("UNCHECKED_CAST")
  private val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
    .apply { isAccessible = true }.invoke(app.reactNativeHost) as List<ReactPackage>
  private val modules by lazy {
    // Lazy, so ctx is set up before any module is built. Only packages that are not
    // BaseReactPackage build all their modules at once, keyed by getName.
    packages.filter { it !is BaseReactPackage }.flatMap { it.createNativeModules(ctx) }.associateBy { it.name }
  }

  /** The module that JS knows as [name], created once, as the bridge creates it from the host's packages. */
  fun module(name: String): NativeModule =
    modules[name] ?: packages.filterIsInstance<BaseReactPackage>().firstNotNullOf { it.getModule(name, ctx) }

  /** A promise as JS holds it: [get] waits for its answer and throws its rejection. */
  class Answer {
    private val done = CountDownLatch(1)
    private var value: Any? = null
    private var error: Throwable? = null
    val promise = stub(Promise::class.java) { m, a ->
      if (m.name == "resolve") value = a!![0]
      else error = a!!.filterIsInstance<Throwable>().firstOrNull() ?: Exception(a.filterIsInstance<String>().last())
      done.countDown()
      null
    }
    fun get(): Any? {
      // Throws "no answer" if nothing arrives in 120 s.
      check(done.await(120, TimeUnit.SECONDS)) { "no answer" }
      error?.let { throw it }
      return value
    }
  }

  companion object {
    /** An interface answered by [answer], else by nested stubs for interfaces and zeros. */
    @Suppress("UNCHECKED_CAST")
    fun <T> stub(type: Class<T>, answer: (Method, Array<Any?>?) -> Any?): T =
      Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a ->
        answer(m, a) ?: when (m.returnType) {
          java.lang.Boolean.TYPE -> false
          Integer.TYPE -> 0
          java.lang.Long.TYPE -> 0L
          else -> if (m.returnType.isInterface) stub(m.returnType) { _, _ -> null } else null
        }
      } as T
  }
}
