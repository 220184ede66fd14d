/*
 * Plain mutable record for one line; childs is lateinit and throws if read before assignment.
 */
package com.network.xf850906891.ui

class LineItem {

    var name: String = ""
    var state: Int = 0
    var id: Int = 0
    var cid: Int =-1
    var region: Int =-1
    var enable: Int = 0
    var open: Int = 0
    lateinit var childs: ArrayList<LineItem>
    var enable_desc: String = ""

}
