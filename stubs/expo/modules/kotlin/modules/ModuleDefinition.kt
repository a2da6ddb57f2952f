// Stand-in for Expo's module DSL: keeps each Function and AsyncFunction by name, called with
// positional arguments as JavaScript passes them. An AsyncFunction resolves at once to its value.
package expo.modules.kotlin.modules

import com.facebook.react.NativeModule

class ModuleDefinitionData(
  override val name: String,
  private val functions: Map<String, (List<Any?>) -> Any?>,
) : NativeModule {
  override fun call(function: String, args: List<Any?>): Any? =
    (functions[function] ?: throw IllegalArgumentException("No function $name.$function"))(args)
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun <P0, P1, P2, P3, P4, P5, R> Function(name: String, body: (P0, P1, P2, P3, P4, P5) -> R) {
    functions[name] = { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5) }
  }

  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)

  fun <P0, P1, P2, P3, P4, P5, R> AsyncFunction(name: String, body: (P0, P1, P2, P3, P4, P5) -> R) =
    Function(name, body)

  fun build() = ModuleDefinitionData(name, functions)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
