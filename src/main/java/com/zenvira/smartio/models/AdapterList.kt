/*
 * Immutable pairing of an integer index with a list of string-keyed maps.
 */
package com.zenvira.smartio.models

data class AdapterList(
    val index: Int,
    val list: List<HashMap<String, Any>>
)
