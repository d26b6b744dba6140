package fleet.frontend.run.impl.terminal

import fleet.schema.protocol.ConfigSchema
import fleet.schema.protocol.ConfigSchema.FloatRange

class FloatRangeAnnotation(private val min: Float, private val max: Float) : ConfigSchema.FloatRange {

    override fun equals(other: Any?): Boolean {
        if (other !is FloatRange) return false
        // compareTo gives Float.equals semantics: NaN equals NaN, and 0.0f differs from -0.0f, as
        // annotation equality requires.
        if (min().compareTo(other.min()) != 0) return false
        if (max().compareTo(other.max()) != 0) return false
        return true
    }

    override fun hashCode(): Int {
        // Per-member terms are summed, as the Annotation contract specifies for several members.
        var result = "min".hashCode() * 127 xor min.hashCode()
        result += "max".hashCode() * 127 xor max.hashCode()
        return result
    }

    override fun toString(): String {
        return "@${FloatRange::class.qualifiedName}(min=${min}, max=${max})"
    }

    override fun annotationType() = FloatRange::class.java

    override fun min(): Float {
        return min
    }

    override fun max(): Float {
        return max
    }

}
