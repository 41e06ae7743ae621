/*
 * Holds an integer img with title, content and url strings.
 */
package com.selvinex.word.beans

data class MoreBean(var img:Int,var title:String,var content:String,var url:String)
