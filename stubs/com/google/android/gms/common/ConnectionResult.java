// Stand-in for com.google.android.gms.common.ConnectionResult (Play services): the result code the code compares with.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
