package com.selvinex.word.beans

/**
 * The getUrl reply; redirect_url is the editor address of the file.
 */
data class BodyBean(var code: Int, var msg: String, var redirect_url: String)
