/*
 * Looks up Throwable's addSuppressed and getSuppressed methods once by reflection and keeps them
 * in a shared object. The open addSuppressed invokes the cached method, and does nothing when no
 * match was found. Subclasses may override it or the default sink.
 */
package app.throwables

import app.sink.DefaultSink
import app.sink.Sink
import java.lang.reflect.Method

/** Calls Throwable.addSuppressed through reflection when that method is present. */
internal abstract class ThrowableSuppressor {
  open fun createSink(): Sink {
    return DefaultSink()
  }

  open fun addSuppressed(cause: Throwable, exception: Throwable) {
    SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
  }

  object SuppressedMethods {
    @JvmField
    val getSuppressedMethod: Method?

    @JvmField
    val addSuppressedMethod: Method?

    init {
      // Class.methods lists public methods only, inherited ones included.
      val throwableMethods = Throwable::class.java.methods

      var addSuppressed: Method? = null
      for (method in throwableMethods) {
        if (method.name != "addSuppressed") continue

        val parameterTypes = method.parameterTypes
        // Accepts only the overload that takes exactly one Throwable.
        if (parameterTypes.size != 1 || parameterTypes[0] != Throwable::class.java) continue

        addSuppressed = method
        break
      }

      addSuppressedMethod = addSuppressed
      // Matched by name alone; its parameters are not checked.
      getSuppressedMethod = throwableMethods.firstOrNull { it.name == "getSuppressed" }
    }
  }
}
