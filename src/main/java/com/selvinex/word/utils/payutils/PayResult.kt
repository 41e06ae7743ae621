package com.selvinex.word.utils.payutils

/** What PayTask.payV2 answers; "9000" in resultStatus means paid. */
class PayResult(rawResult: Map<String, String>?) {
    /**
     * Null when the map or its resultStatus entry is missing.
     */
    val resultStatus: String? = rawResult?.get("resultStatus")
}
