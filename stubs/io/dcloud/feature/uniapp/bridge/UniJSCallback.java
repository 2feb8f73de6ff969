// Stand-in for the uni-app runtime, which no registry serves: only the members this project calls.
package io.dcloud.feature.uniapp.bridge;

/**
 * A JS function handed to a native method.
 */
public interface UniJSCallback {
    /** Calls the function once; it is released afterwards. */
    void invoke(Object data);

    /** Calls the function and keeps it for later calls. */
    void invokeAndKeepAlive(Object data);
}
