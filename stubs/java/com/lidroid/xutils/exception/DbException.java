// Stand-in for xUtils 2 (com.lidroid.xutils.exception.DbException): thrown by DbUtils when a
// database operation fails.
package com.lidroid.xutils.exception;

public class DbException extends Exception {

    public DbException(String detailMessage) {
        super(detailMessage);
    }

    public DbException(Throwable throwable) {
        super(throwable);
    }
}
