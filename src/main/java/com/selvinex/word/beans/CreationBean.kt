package com.selvinex.word.beans

/**
 * An entry of the creation page, which shows no data yet.
 */
class CreationBean
