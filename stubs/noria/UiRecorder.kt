// Stand-in for the host's renderer: composables are plain functions, and what they show (texts,
// buttons, list rows, icon names) is recorded into a tree of nodes that the example host prints.
package noria

/** One thing shown: its [kind] ("text", "button", "row", "icon", ...), its text, and what is inside. */
class UiNode(val kind: String, val text: String? = null) {
  val children: MutableList<UiNode> = mutableListOf()
  /** What a click on this node does, if it reacts to clicks. */
  var onClick: (() -> Unit)? = null

  /** Lines of this tree, indented by depth; nodes without text only group their children. */
  fun render(indent: String): String = buildString {
    val shown = text != null || onClick != null
    if (shown) appendLine("$indent[$kind] ${text.orEmpty()}".trimEnd())
    children.forEach { append(it.render(if (shown) "$indent  " else indent)) }
  }

  /** Every node of this tree, depth first. */
  fun walk(): Sequence<UiNode> = sequence {
    yield(this@UiNode)
    children.forEach { yieldAll(it.walk()) }
  }
}

/** Collects the nodes that rendering code records, per thread. */
object UiRecorder {
  private val current = ThreadLocal<UiNode?>()

  /** Runs [body] with [root] as the node new nodes are added to, and gives [root]. */
  fun record(root: UiNode = UiNode("root"), body: () -> Unit): UiNode {
    val previous = current.get()
    current.set(root)
    try {
      body()
    }
    finally {
      current.set(previous)
    }
    return root
  }

  /** Adds a node to the node being recorded (if any) and records [body] inside it. */
  fun node(kind: String, text: String?, onClick: (() -> Unit)? = null, body: () -> Unit = {}): UiNode {
    val node = UiNode(kind, text).also { it.onClick = onClick }
    current.get()?.children?.add(node)
    record(node, body)
    return node
  }
}
