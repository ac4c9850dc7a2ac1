/*
 * Process-wide static logger. Each message carries a priority from Level and is dropped when that
 * priority is above the current threshold. Otherwise it is written to the Android log and
 * forwarded to an optional registered callback. The threshold and the callback are static fields
 * shared by every caller.
 */
package com.belbemex.swc;

import android.util.Log;

import com.belbemex.swc.transmitter.IBroadcastReceiverCallback;

public class Logger {

    public static int DebugLevel()
    {
        return _debugLevel;
    }

    static IBroadcastReceiverCallback _broadCastReceiverCallback;

    /**
     * Lower numbers are more severe. The threshold starts at DEBUG (4), so by default only SPAM
     * (5) is filtered out.
     */
    static int _debugLevel = Level.DEBUG;

    public static void setLogLevel(int level)
    {
        _debugLevel = level;
        // Logged at CRITICAL (0), so the change is reported for any threshold of zero or above.
        log("Logger","Log level " + _debugLevel, Level.CRITICAL);
    }

    public static void  setBroadCastReceiverCallback(IBroadcastReceiverCallback transmitter){
        _broadCastReceiverCallback = transmitter;
    }

    public class Level{
        public static final short CRITICAL = 0;
        public static final short ERROR = 0;
        public static final short WARN = 1;
        public static final short HIGH = 1;
        public static final short MEDIUM = 2;
        public static final short INFO = 3;
        public static final short DEBUG = 4;
        public static final short SPAM = 5;
    }

    public static void info(String tag, String format){
        log(tag, format, Level.INFO);
    }

    public static void warn(String tag, String format){
        log(tag, format, Level.WARN);
    }

    public static void debug(String tag, String format){
        log(tag, format, Level.DEBUG);
    }

    public static void error(String tag, String format){
        log(tag, format, Level.ERROR);
    }

    public static void spam(String tag, String format){
        log(tag, format, Level.SPAM);
    }

    static StringBuilder _sb = new StringBuilder();

    public static void log(String tag, String message, int priority){
        // With the threshold at INFO (3), error (0), warn (1) and info (3) pass, while debug (4)
        // and spam (5) return here.
        if(priority > _debugLevel) {
            return;
        }
        Log.println(sri.device.communication.Logger.androidPriority(priority), tag, message);

        //forward the message to the registered callback, if any
        if (_broadCastReceiverCallback != null){
            _broadCastReceiverCallback.onLog(message, priority);
        }
    }

    public static String ConvertBytes(byte[] buffer_list)
    {
        // The builder is static and reused, so it is emptied first. Each byte becomes two
        // uppercase hex digits joined by dashes; for example, bytes 0x0A and 0xFF give 0A-FF.
        _sb.setLength(0);
        for (int i = 0; i < buffer_list.length; i++) {
            _sb.append(String.format("%02X", buffer_list[i] & 0xff)).append("-");
        }
        // Drops the trailing dash. The length check skips this for an empty array.
        if (_sb.length() > 0)
            _sb.deleteCharAt(_sb.length() - 1);
        return _sb.toString();
    }
}
