package fleet.frontend.run.api.macro

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.topology.Host
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.v2.TaskTypeId

/**
 * A value macros may need while they are evaluated, e.g. the file the configuration is declared in.
 */
class MacroContext<T : Any> private constructor(val name: String) {
  override fun toString(): String = name

  companion object {
    val FileAddress = MacroContext<fleet.api.FileAddress>("fileAddress")
    val TaskType = MacroContext<TaskTypeId>("taskType")
    val WindowManager = MacroContext<noria.windowManagement.api.WindowManager>("windowManager")

    /**
     * Bound only while macros are expanded for a run; listing macros (completion) doesn't bind it.
     */
    val Expand = MacroContext<Unit>("expand")
  }
}

/**
 * A context value given to one evaluation; a null value counts as unbound.
 */
class MacroBinding<T : Any>(val context: MacroContext<T>, val value: T?)

fun getMacroBinding(fileAddress: fleet.api.FileAddress?): MacroBinding<fleet.api.FileAddress> =
  MacroBinding(MacroContext.FileAddress, fileAddress)

fun getMacroBinding(taskType: TaskTypeId?): MacroBinding<TaskTypeId> = MacroBinding(MacroContext.TaskType, taskType)

fun getMacroBinding(windowManager: noria.windowManagement.api.WindowManager?): MacroBinding<noria.windowManagement.api.WindowManager> =
  MacroBinding(MacroContext.WindowManager, windowManager)

/**
 * What the macros of a provider read: a required context must be bound for them to have a value.
 */
sealed class MacroRequirement<T : Any>(val context: MacroContext<T>) {
  class Required<T : Any>(context: MacroContext<T>) : MacroRequirement<T>(context)
  class Optional<T : Any>(context: MacroContext<T>) : MacroRequirement<T>(context)
}

/** The receiver of a macro's body. */
class MacroScope(private val bindings: Map<MacroContext<*>, Any>) {
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getValue(requirement: MacroRequirement.Optional<T>): T? = bindings[requirement.context] as T?
}

/**
 * A macro `$name$`: [body] gives its value or null; among macros of one name the higher [priority]
 * is asked first.
 */
class Macro(val name: String, val priority: Int, val requirements: List<MacroRequirement<*>>, val body: MacroScope.() -> String?)

class MacroProviderBuilder {
  private val requirements = mutableListOf<MacroRequirement<*>>()
  internal val macros = mutableListOf<Macro>()

  fun <T : Any> required(context: MacroContext<T>): MacroRequirement.Required<T> =
    MacroRequirement.Required(context).also { requirements.add(it) }

  fun <T : Any> optional(context: MacroContext<T>): MacroRequirement.Optional<T> =
    MacroRequirement.Optional(context).also { requirements.add(it) }

  /** The requirements declared so far and later apply to every macro of the provider. */
  fun macro(name: String, priority: Int = 1, body: MacroScope.() -> String?) {
    macros.add(Macro(name, priority, requirements, body))
  }
}

data class MacroProviderEntity(override val eid: EID) : Entity {
  val macros: List<Macro> by macrosAttr

  companion object : EntityType<MacroProviderEntity>(MacroProviderEntity::class, ::MacroProviderEntity) {
    val macrosAttr = requiredTransient<List<Macro>>("macros")
    /** The host the macros belong to, if they are a host's; they go with it. */
    val hostAttr = optionalRef<Host>("host", RefFlags.CASCADE_DELETE_BY)
  }
}

/** Adds the macros [body] declares to those run configurations may use. */
@ContributionPoint
fun ContributionScope.macroProvider(body: MacroProviderBuilder.() -> Unit) {
  val macros = MacroProviderBuilder().apply(body).macros.toList()
  contribute(macros, new(MacroProviderEntity) {
    it[MacroProviderEntity.macrosAttr] = macros
  })
}

/**
 * Expands `$NAME$` macros with the values the registered providers give for [bindings].
 */
class MacroEvaluator(vararg bindings: MacroBinding<*>) {
  private val bindings: Map<MacroContext<*>, Any> =
    bindings.mapNotNull { b -> b.value?.let { b.context to it } }.toMap() + (MacroContext.Expand to Unit)

  /** Names of every registered macro. */
  fun macroNames(): List<String> = MacroProviderEntity.all().flatMap { p -> p.macros.map { it.name } }.distinct().sorted()

  /** The value of the macro [name]; null when no provider gives one. */
  fun evaluate(name: String): String? {
    val scope = MacroScope(bindings)
    return MacroProviderEntity.all().flatMap { it.macros }.filter { it.name == name }
      .sortedByDescending { it.priority }
      .filter { m -> m.requirements.all { it is MacroRequirement.Optional || it.context in bindings } }
      .firstNotNullOfOrNull { it.body(scope) }
  }

  /** [text] with every macro replaced by its value; null when a macro in it has no value. */
  fun expandMacros(text: String): String? {
    var unknown = false
    val result = macroRegex.replace(text) { match ->
      evaluate(match.groupValues[1]) ?: match.value.also { unknown = true }
    }
    return result.takeUnless { unknown }
  }

  companion object {
    val macroRegex = Regex("""\$([A-Za-z_][A-Za-z0-9_]*)\$""")
  }
}
