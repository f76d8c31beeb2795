/*
 * Holds one row of the item table, with one property per column in the same order as the
 * queryItemWithId mapper. Flag columns are Long rather than Boolean, and nullable columns use
 * nullable types.
 */
package meldazo

data class ItemTable(
  val id: Long,
  val isDeleted: Long,
  val itemType: String,
  val by: String?,
  val time: Long,
  val text: String?,
  val isDead: Long,
  val parentItemId: Long?,
  val poll: Long?,
  val kids: String?,
  val urlString: String?,
  val score: Long?,
  val title: String?,
  val parts: String?,
  val descendants: Long?,
  val lastRefreshTime: Long?
) {
  /**
   * trimMargin removes each line's leading indentation up to and including the '|', so the output
   * starts at "ItemTable [". Null columns print as "null".
   */
  override fun toString(): String = """
  |ItemTable [
  |  id: $id
  |  isDeleted: $isDeleted
  |  itemType: $itemType
  |  by: $by
  |  time: $time
  |  text: $text
  |  isDead: $isDead
  |  parentItemId: $parentItemId
  |  poll: $poll
  |  kids: $kids
  |  urlString: $urlString
  |  score: $score
  |  title: $title
  |  parts: $parts
  |  descendants: $descendants
  |  lastRefreshTime: $lastRefreshTime
  |]
  """.trimMargin()
}
