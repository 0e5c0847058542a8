/*
 * Plain class, not a data class, so instances use reference equality.
 */
package com.ixledor.bixremap.model

class LanguageModel(
    var label: String?,
    var value: String?,
    var isSelect: Boolean
    )
