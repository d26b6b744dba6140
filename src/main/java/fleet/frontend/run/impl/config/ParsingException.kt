/*
 * Unchecked exception whose message is the given cause text.
 */
package fleet.frontend.run.impl.config

class ParsingException(cause: String) : RuntimeException(cause)
