package fleet.frontend.run.impl.terminal

import fleet.schema.protocol.ConfigSchema
import fleet.schema.protocol.ConfigSchema.ExactValue

class ExactValueAnnotation(private val values: Array<String>) : ConfigSchema.ExactValue {

    override fun equals(other: Any?): Boolean {
        if (other !is ExactValue) return false
        // Arrays are compared element by element, as annotation equality requires, not by
        // reference.
        if (!values.contentEquals(other.values())) return false
        return true
    }

    override fun hashCode(): Int {
        // Same Annotation hashCode rule, using the array's content hash so it stays consistent
        // with contentEquals in equals.
        var result = "values".hashCode() * 127 xor values().contentHashCode()
        return result
    }

    override fun toString(): String {
        return "@${ExactValue::class.qualifiedName}(values=${values.contentToString()})"
    }

    override fun annotationType() = ExactValue::class.java

    override fun values(): Array<String> {
        return values
    }
}
