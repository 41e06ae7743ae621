// Stand-in for the Contrast account backend SDK, which is not served: one answer of the backend,
// whether it succeeded, its message and its data (null on failure).
package com.contrast.backend;

public class BackendResponse<T> {

    public final boolean success;
    public final String message;
    private final T data;

    BackendResponse(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
