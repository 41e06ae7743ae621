/*
 * Carries a Long code with msg and status strings.
 */
package com.selvinex.word.beans

data class NewNameBean(var code: Long, var msg: String, var status: String)
