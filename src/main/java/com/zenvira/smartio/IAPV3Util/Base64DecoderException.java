/*
 * Declares a checked exception with no added fields or constructors.
 */
package com.zenvira.smartio.IAPV3Util;

public class Base64DecoderException extends Exception {
}
