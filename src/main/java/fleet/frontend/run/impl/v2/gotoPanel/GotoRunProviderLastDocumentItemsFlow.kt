package fleet.frontend.run.impl.v2.gotoPanel

import fleet.frontend.navigation.retainDocument
import kotlinx.coroutines.channels.ProducerScope

/**
 * Items are produced for provider.myLastDocument through retainDocument.
 */
private suspend fun ProducerScope<List<GotoRunListItem.Task>>.lastDocumentItems(provider: GotoRunProvider) {
  provider.myLastDocument.retainDocument(retainLastDocumentItems(provider))
}
