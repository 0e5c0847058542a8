/*
 * Pairs an action name with a mutable flag marking it selected.
 */
package com.ixledor.bixremap.model

data class ActionModel(
    var name: String,
    var selected: Boolean
)
