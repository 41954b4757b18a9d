/*
 * Declares a plain checked exception with no members of its own.
 */
package com.zenvira.smartio.IAPV3Util;

public class IabHelper$IabAsyncInProgressException extends Exception {
}
