/*
 * Holds compile-time flags for crash-handler debugging and log printing, plus a resource-id
 * constant; the private constructor blocks instantiation.
 */
package com.cyvolio.walkbox.protocol;

import com.cyvolio.walkbox.R;

public class Config {

     public static final boolean     CONFIG_CRASH_HANDLER_DEBUG      = false;
     public static final boolean     CONFIG_UTIL_PRINT_LOG           = false;

    public static final int     CONFIG_DB_VERSION           = R.string.ui_username;
    
    
    private Config() {
     
    }

}
