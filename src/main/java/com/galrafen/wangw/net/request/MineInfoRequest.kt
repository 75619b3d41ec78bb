/*
 * A request payload holding only the user's code.
 */
package com.galrafen.wangw.net.request

class MineInfoRequest(val usercode: String)
