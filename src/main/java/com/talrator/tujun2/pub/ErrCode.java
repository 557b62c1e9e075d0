/*
 * Declares an empty public class with no fields or methods.
 */
package com.talrator.tujun2.pub;

public class ErrCode {
}
