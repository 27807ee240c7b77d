/*
 * Wraps a class so its messages reach one static LogListener shared by every Logger; while no
 * listener is set, log drops messages silently.
 */
package com.tellerix.logs;

import com.tellerix.model.ReportEvent;

public class Logger {
    private static LogListener logListener;
    private Class clazz;

    private Logger(Class clazz) {
        this.clazz = clazz;
    }

    public static Logger getLogger(Class clazz) {
        return new Logger(clazz);
    }

    public static void setLogListener(LogListener listener) {
        logListener = listener;
    }

    public void log(String msg) {
        if (logListener != null) {
            logListener.onPrint(clazz.getSimpleName(), msg);
        }
    }

    /**
     * Delegates to ReportEvent whether or not a listener is set.
     */
    public void send(int num, String msg) {
        ReportEvent.sendReport(num, msg);
    }

}
