package fleet.frontend.run.impl.terminal

import fleet.schema.protocol.ConfigSchema
import fleet.schema.protocol.ConfigSchema.IntRange

class IntRangeAnnotation(private val min: Int, private val max: Int) : ConfigSchema.IntRange {

    override fun equals(other: Any?): Boolean {
        if (other !is IntRange) return false
        if (min() != other.min()) return false
        if (max() != other.max()) return false
        return true
    }

    override fun hashCode(): Int {
        // Sum of (127 * name hash) xor value hash for each member, matching a real @IntRange with
        // the same bounds.
        var result = "min".hashCode() * 127 xor min.hashCode()
        result += "max".hashCode() * 127 xor max.hashCode()
        return result
    }

    override fun toString(): String {
        return "@${IntRange::class.qualifiedName}(min=${min}, max=${max})"
    }

    override fun annotationType() = IntRange::class.java

    override fun min(): Int {
        return min
    }

    override fun max(): Int {
        return max
    }
}
