package com.galrafen.wangw.base

/**
 * The envelope of every request's jdata field.
 */
class BaseRequest(val request: Any)
