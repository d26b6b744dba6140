// Stand-in for the host's alert dialog values (noria.ui.components): the buttons of an alert and its answer.
package noria.ui.components

enum class AlertDialogActionType { Cancel, Confirm }

sealed class AlertDialogAction(val title: String, val type: AlertDialogActionType) {
  class Cancel(title: String = "Cancel") : AlertDialogAction(title, AlertDialogActionType.Cancel)

  /** [destructive] marks a button that deletes or stops something. */
  class Confirm(title: String, destructive: Boolean = false) : AlertDialogAction(title, AlertDialogActionType.Confirm)
}

/** The answer: the button chosen, or none when the dialog was closed. */
class AlertDialogResult(val type: AlertDialogActionType, val action: AlertDialogAction?)
