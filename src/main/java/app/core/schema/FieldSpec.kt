package app.core.schema

/**
 * One field of a JSON schema: its name and whether it may be missing.
 */
data class FieldSpec(val name: String, val optional: Boolean)
