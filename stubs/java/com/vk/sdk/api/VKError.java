/*
 * Stand-in for the VK SDK's VKError: a failed sign-in or API request.
 */
package com.vk.sdk.api;

public class VKError {
    public static final int VK_API_ERROR = -1;
    public static final int VK_CANCELED = -2;

    public final int errorCode;
    public final String errorMessage;

    public VKError(int errorCode) {
        this(errorCode, null);
    }

    public VKError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "VKError{" + errorCode + ": " + errorMessage + "}";
    }
}
