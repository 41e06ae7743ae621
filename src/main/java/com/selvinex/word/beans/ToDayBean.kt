/*
 * Keeps img fixed after construction; name, number and id stay mutable.
 */
package com.selvinex.word.beans

data class ToDayBean(val img: Int, var name:String,var number:String,var id:String)
