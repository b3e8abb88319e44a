package com.melraren.swapshop.zoom;

/**
 * Provides a simple disposable pattern.
 */
public interface IDisposable {

    /**
     * Release resources held or used by the implementer.
     */
    void dispose();
}
