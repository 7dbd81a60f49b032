// Stand-in for the Play services class Api.
package com.google.android.gms.common.api;

public class Api {
}
