package com.tapjoy;

/** Stand-in for Tapjoy's purchase/reward request (Tapjoy's SDK is not served); never made here. */
public interface TJActionRequest {
}
