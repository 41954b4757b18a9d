/*
 * Names the kinds of failure billing operations report, from setup through purchase.
 */
package com.zenvira.smartio.util;

public enum BillingErrorCode {
    NOT_INITIALIZED,
    FAILED_TO_INITIALIZE,
    FAILED_TO_CONSUME,
    FAILED_TO_ACKNOWLEDGE,
    FAILED_TO_PURCHASE,
    GENERAL_ERROR
}
