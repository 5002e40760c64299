/*
 * Names four recharge stages in declared order, ending with DONE.
 */
package com.example.kiotodocumentos

enum class RechargeStep {
    AMOUNT,
    CONCEPT,
    UPLOAD_PHOTO,
    DONE
}
