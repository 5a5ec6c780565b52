// Stand-in for the outside log client (com.zoho.logs.logclient.v2.LogAPI): writes a structured record to the
// java.util.logging logger named after its type, together with the thread's custom fields.
package com.zoho.logs.logclient.v2;

import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.v2.json.ZLMap;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogAPI {

    public static void log(String type, ZLMap record) {
        Logger.getLogger(type).log(Level.INFO, "{0} {1}", new Object[]{record, LogClientThreadLocal.getCustomFields()});
    }
}
