/*
 * Generic response envelope pairing a status code and message with typed data.
 */
package com.talrator.tujun2.modle;

public class Pkg<T> {

    public int code;

    public String msg;

    public T data;

}
