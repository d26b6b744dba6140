package fleet.frontend.run.impl.terminal

import fleet.schema.protocol.ConfigSchema
import fleet.schema.protocol.ConfigSchemaKind
import kotlin.reflect.KClass

class ConfigSchemaAnnotation(type: KClass<out ConfigSchemaKind>) : ConfigSchema {
    private val type: Class<*> = type.java

    override fun type(): Class<*> {
        return type
    }

    override fun equals(other: Any?): Boolean {
        // Any ConfigSchema with the same type is equal, including the JVM's own annotation
        // proxies.
        if (other !is ConfigSchema) return false
        if (type() != other.type()) return false
        return true
    }

    override fun hashCode(): Int {
        // Follows the java.lang.annotation.Annotation hashCode rule: (127 * member name hash) xor
        // value hash, so it matches a real @ConfigSchema of the same type.
        var result = "type".hashCode() * 127 xor type().hashCode()
        return result
    }

    override fun toString(): String {
        return "@${ConfigSchema::class.qualifiedName}(type=${type})"
    }

    override fun annotationType() = ConfigSchema::class.java

}
