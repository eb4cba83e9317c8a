/*
 * Callback that takes a check value, a typed item and a flag.
 */
package com.lorretra.installer.func;

public interface OnXYCheckListener<T>{
    public abstract void xyCheckListener(int check, T t, boolean boo);
}
