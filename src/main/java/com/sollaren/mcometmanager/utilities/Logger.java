package com.sollaren.mcometmanager.utilities;

import android.os.AsyncTask;
import android.util.Log;

import com.sollaren.mcometmanager.database.SetupTable;
import com.sollaren.mcometmanager.main.MainApp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Vector;

public class Logger
{
	private static final String appName = "mComet";
	private static Logger instance = null;
	private static int maxLogSize = 50;
	private Vector<String> log = null;
	private int count = 0;
	private static int maxFileSize = 50;
	
	public static synchronized Logger getInstance()
	{
	  if( instance == null ) instance = new Logger();
	  return instance;
	}
	private Logger(){ log = new Vector<String>(); }
	
	public synchronized void addEx( String sClass, String s )
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<font color='blue'>" + "<b>" + Utilities.formatIfModifiedSince(System.currentTimeMillis()) + "</b></font>");
		sb.append( ' ' );
		if( sClass != null){ sb.append( sClass ); sb.append( ' ' ); }
		sb.append( s );
		// limit the size of the log buffer
		if( log.size() >= maxLogSize ) log.removeElementAt( 0 );
		log.addElement( sb.toString() );

		if( count > maxLogSize ) {
			// if we're going to exceed maxLogSize, append the debug
			// logs to a file and restart our count
			count = 0;
			try{
				String logcopy = toStringEx();
				new AppendLogTask( ).execute( logcopy );
			}catch(Exception ex){
				add(String.format("Error at AppendLogTask().execute - %s", ex));
			}
		}else{
			// if we're still under maxLogSize, just increase the counter...
			count++;
		}
	}
	/**
	 * AsyncTask to add logs to the end of a file
	 */
	public class AppendLogTask extends AsyncTask< String, Void, Void >
	{
		@Override
		protected Void doInBackground( String... params )
		{
			try {
				SetupTable setupTable = SetupTable.getInstance();
				int logCount = setupTable.getInt("col_log_count");
				
				// get a handle to the "files" directory
				File dir = MainApp.getAppContext().getFilesDir();
				//try to pull the logfile
				File logFile = new File(dir, "mcometmanagerdebuglogA.txt");
				if( !logFile.exists() ){
					try{
						logFile.createNewFile();
						logCount = 0;
						setupTable.set("col_log_count", logCount);
					} catch (IOException e){
						e.printStackTrace();
					}
				}
				if(logCount > maxFileSize){
					//Move log file to 'B'
					boolean copySuccess = copyFile(logFile, new File(dir, "mcometmanagerdebuglogB.txt"));
					if(copySuccess){
						logFile.delete();
						logCount = 0;
						setupTable.set("col_log_count", logCount);
					}
				}
				// save this to the file (open in append mode), a new 'A' after a move
				BufferedWriter writer = new BufferedWriter( new FileWriter( logFile, true ) );
				writer.append( "--------------\n" );
				writer.append( params[0] );
				writer.newLine();
				writer.close();
				logCount += 1;
				setupTable.set("col_log_count", logCount);
			} catch( IOException ex )
			{
				add( "AppendLogTask error - " + ex );
	        }

			return null; // no UI work to do
		}
	}
	
	public String toStringEx(  )
	{
		StringBuffer buf = new StringBuffer();
		String s;
		int size = log.size();
		for( int i=0; i < size; i++ )
		{
			s = log.elementAt( i );
			for( int j=0; j < s.length(); j++ ) // add "[ASCII_CODE]" for non-printable characters
			{
				char c = s.charAt( j );
				if( c > 31 && c < 127 ) buf.append( c );
				else
				{
					buf.append( '[' );
					buf.append( (int) c );
					buf.append( ']' );
				}
			}
			buf.append("<br />");
		}
		return buf.toString();
	}
	
	/**
	 * Add message to the log
	 * 
	 * @param message message to log
	 */
	public static void add(String message){
		v(message);
	}
	
	
	//Public utility static methods for Log dumping to [mComet] filter in Logcat
	public static void v(String msg){
			Log.v(appName, msg);
			getInstance().addEx( null, msg );
	}
	public static void i( String sClass, String s )
	{
		Log.v(appName, new StringBuffer().append( sClass ).append( ':' ).append( s ).toString() );
		getInstance().addEx( sClass, s );
	}
	
	public static void v( String sClass, String s )
	{
		Log.v(appName, new StringBuffer().append( sClass ).append( ':' ).append( s ).toString() );
		getInstance().addEx( sClass, s );
	}
	
	public static void e( String sClass, String s, Throwable ex )
	{
		Log.e(appName, new StringBuffer().append( sClass ).append( ':' ).append( s ).toString(), ex );
		getInstance().addEx( sClass, String.format( "%s:%s", s, Utilities.getExMessage(ex) ));
	}
	
	/**
	 * Copy file to another location
	 * 
	 * @param src source file
	 * @param dst destination file
	 * @return true on success
	 * @throws IOException
	 */
	public static boolean copyFile(File src, File dst) throws IOException {
		if(dst.exists()){
			dst.delete();
		}
		dst.createNewFile();
		try{
		    FileChannel inChannel = new FileInputStream(src).getChannel();
		    FileChannel outChannel = new FileOutputStream(dst).getChannel();
		    outChannel.transferFrom(inChannel, 0, inChannel.size());
		    if (inChannel != null) {
		        inChannel.close();
		    }
		    if (outChannel != null) {
		        outChannel.close();
		    }
		    return true;
		}catch(Exception ex){
			return false;
		}
	}
}
