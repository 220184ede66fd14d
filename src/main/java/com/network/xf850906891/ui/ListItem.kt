/*
 * Mutable menu entry; ListAdapter reads only name, icon and action.
 */
package com.network.xf850906891.ui

class ListItem {

    var name: String = ""
    var action: String=""
    var icon: String = ""
    var inapp: Int=0
    var sensitive: Int = 0
    var ad: Int = 0

}
