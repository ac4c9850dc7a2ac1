/*
 * Static logger that filters messages by numeric severity, writes those that pass to the Android
 * log at a matching priority, and mirrors them to an optional broadcast callback. Lower numbers
 * are more severe, and the threshold starts at INFO.
 */
package sri.device.communication;

import android.util.Log;

import sri.device.communication.transmitter.IBroadcastReceiverCallback;

public class Logger {
	static int _debugLevel = Level.INFO;
	static IBroadcastReceiverCallback _broadCastReceiverCallback;
	static StringBuilder _sb = new StringBuilder();
	
	/**
	 * Names share values (CRITICAL and ERROR 0, HIGH and WARN 1, TRACE and SPAM 5), so they filter
	 * identically.
	 */
	public class Level{
		public final static short CRITICAL = 0;
		public final static short ERROR = 0;
		public final static short HIGH = 1;
		public final static short WARN = 1; 
		public final static short MEDIUM = 2;
		public final static short INFO = 3;
		public final static short DEBUG = 4;
		public final static short TRACE = 5;
		public final static short SPAM = 5;
	}
	
	static public int DebugLevel(){
		return _debugLevel;
	}
	
	public static void setLogLevel(int level){
		_debugLevel = level;
		// Logged at CRITICAL so the change is printed for any threshold of 0 or above.
		log("Logger", "Log level " + _debugLevel, Level.CRITICAL);
	}
	
	static public void setBroadCastReceiverCallback(IBroadcastReceiverCallback broadCastReceiverCallback){
		_broadCastReceiverCallback = broadCastReceiverCallback;
	}
	
	public static void critical(String Tag, final String txt){
		log(Tag, txt, Level.CRITICAL);
	}
	
	public static void error(String Tag, final String txt){
		log(Tag, txt, Level.ERROR);
	}
	
	public static void warn(String Tag, final String txt){
		log(Tag, txt, Level.WARN);
	}
	
	public static void info(String Tag, final String txt){
		log(Tag, txt, Level.INFO);
	}
	
	public static void debug(String Tag, final String txt){
		log(Tag, txt, Level.DEBUG);
	}
	
	public static void spam(String Tag, final String txt){
		log(Tag, txt, Level.SPAM);
	}
	
	public static void trace(String Tag, final String txt){
		log(Tag, txt, Level.TRACE);
	}
	
	//0 = highest severity  [critical/error](highest) > [warn] > [info] > [debug] > [trace/spam] (lowest)
	public static void log(String tag, final String txt, int severity){
		// With the default threshold 3, info (3) passes while debug (4) and trace (5) are dropped
		// from both logcat and the callback.
		if(severity <= _debugLevel){
			Log.println(androidPriority(severity), tag, txt);
			
			//Outbound callback 
			if(_broadCastReceiverCallback != null){
				_broadCastReceiverCallback.onLog(txt, severity);
			}
		}
	}
	
	// Android's priorities run the other way, from VERBOSE (2) up to ERROR (6).
	public static int androidPriority(int severity){
		// Example: MEDIUM (2) maps to Log.INFO, CRITICAL shares case 0 with ERROR, and 5 or any
		// unlisted value falls to Log.VERBOSE.
		switch(severity){
			case Level.ERROR: return Log.ERROR;
			case Level.WARN: return Log.WARN;
			case Level.MEDIUM:
			case Level.INFO: return Log.INFO;
			case Level.DEBUG: return Log.DEBUG;
			default: return Log.VERBOSE;
		}
	}
	
	public static String ConvertBytes(byte[] txt){
		// One shared builder is cleared and reused; {0x0A, 0xFF} becomes "0A-FF", and an empty
		// array gives "" because the trailing dash is removed only when something was written.
		_sb.setLength(0);
		
		for(int i = 0; i < txt.length; i++){
			_sb.append(String.format("%02X", 0xFF & txt[i])).append("-");
		}
		if(_sb.length() > 0)
			_sb.deleteCharAt(_sb.length()-1);
		
		return _sb.toString(); 
	}
}
