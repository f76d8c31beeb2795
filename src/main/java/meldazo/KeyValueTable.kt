/*
 * Holds one key-value row, and its toString prints both fields on separate lines.
 */
package meldazo

data class KeyValueTable(
  val key: String,
  val value: String
) {
  override fun toString(): String = """
  |KeyValueTable [
  |  key: $key
  |  value: $value
  |]
  """.trimMargin()
}
