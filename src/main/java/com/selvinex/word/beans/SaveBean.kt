/*
 * Pairs a name string with a url string as one value.
 */
package com.selvinex.word.beans

data class SaveBean(var name:String, var url: String )
