/*
 * Has the same three fields as AppModel but is a distinct type, so the two never compare equal.
 */
package com.ixledor.bixremap.model

data class BlacklistModel(
    var packageId: String,
    var name: String,
    var isExisted: Boolean
)
