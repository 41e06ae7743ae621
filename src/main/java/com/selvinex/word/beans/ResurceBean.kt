/*
 * Holds a single img string, with data-class equality and copy.
 */
package com.selvinex.word.beans

data class ResurceBean(var img: String)
