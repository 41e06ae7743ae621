package com.selvinex.word.beans

/**
 * A template: its file name and the address of its preview image.
 */
class ModeBean {
    /**
     * Empty by default, so a bean exists before its fields are filled.
     */
    var title: String = ""
    var img: String = ""
}
