// Stand-in for the language-injection annotation (org.intellij.lang.annotations): a marker only.
package org.intellij.lang.annotations

annotation class Language(val value: String)
