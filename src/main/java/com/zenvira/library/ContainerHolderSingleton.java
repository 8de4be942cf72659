/*
 * Keeps one process-wide static reference, null until setContainerHolder is called; the private
 * constructor prevents instances.
 */
package com.zenvira.library;

import com.google.android.gms.c.g;

public class ContainerHolderSingleton {

    private static g  containerHolder;



    private ContainerHolderSingleton() {}

    public static g getContainerHolder() {
        return containerHolder;
    }

    public static void setContainerHolder(g holder) {
        containerHolder = holder;
    }



}
