// Stand-in for the natural string order (com.intellij.openapi.util.text): runs of digits compare by
// their value, so "p2" sorts before "p10"; letters compare ignoring case first.
package com.intellij.openapi.util.text

class NaturalComparator private constructor() : Comparator<String> {
  override fun compare(a: String, b: String): Int {
    var i = 0
    var j = 0
    while (i < a.length && j < b.length) {
      if (a[i].isDigit() && b[j].isDigit()) {
        val si = i
        val sj = j
        while (i < a.length && a[i].isDigit()) i++
        while (j < b.length && b[j].isDigit()) j++
        val x = a.substring(si, i).trimStart('0')
        val y = b.substring(sj, j).trimStart('0')
        val c = if (x.length != y.length) x.length - y.length else x.compareTo(y)
        if (c != 0) return c
      }
      else {
        val c = a[i].lowercaseChar().compareTo(b[j].lowercaseChar())
        if (c != 0) return c
        i++
        j++
      }
    }
    return ((a.length - i) - (b.length - j)).takeIf { it != 0 } ?: a.compareTo(b)
  }

  companion object {
    @JvmField
    val INSTANCE: NaturalComparator = NaturalComparator()
  }
}
