package com.dranetor.sdk.exception;

/**
 * A checked exception thrown when an SDK operation fails.
 */
public class SDKException extends Exception {
}
