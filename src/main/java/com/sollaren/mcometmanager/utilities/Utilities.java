package com.sollaren.mcometmanager.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.sollaren.mcometmanager.main.MainApp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Utilities {
	
	/**
	 * convert pixels to dp
	 * 
	 * @param pixels
	 * @param context
	 * @return dp/screen density adjusted pixels
	 */
	public static int convertPixelsToDp(float pixels, Context context){
		Resources r = context.getResources();
		return (int) (pixels / (r.getDisplayMetrics().densityDpi / 160f));
	}
	
	/**
	 * convert dp to pixels
	 * 
	 * @param dp
	 * @param context
	 * @return dp/screen density adjusted pixels
	 */
	public static int convertDpToPixels(float dp, Context context){
		Resources r = context.getResources();
	    return (int) (dp * (r.getDisplayMetrics().densityDpi / 160f));
	}
	
	/**
	 * Formatted seconds to show condensed time stamp
	 * @param seconds
	 * @return formatted time
	 */
	public static String getTimeStringSec( long seconds ) {
		int hours;
		int days;
		int m;
		StringBuilder sb = new StringBuilder();
		if( seconds < 60 ){
			if( seconds < 1 ) seconds = 1;
			sb.append( String.valueOf( seconds ) + " sec" );
		}else{
			hours = (int) seconds / 3600;
			days  = hours / 24;
			if(days > 0) hours -= (days * 24);
			m = (int) (seconds % 3600) / 60;
			sb.append(days > 0 ? String.valueOf(days) + (days > 1 ? " days" : " day") + " ": "");
			sb.append(hours > 0 ? String.valueOf(hours) + (hours > 1 ? " hrs" :" hr") + " " : "");
			sb.append( m > 0 ? String.valueOf( m ) + ( m > 1 ? " mins" : " min" ) : "" );
		}
		return sb.toString();
	}
	
	/**
	 * Formatted minutes as to show condensed days, hours & minutes
	 * 
	 * @param minutes
	 * @return formatted days, hours & minutes
	 */
	public static String getTimeStringMin( long minutes ) {
		int hours;
		int days;
		long m;
		StringBuilder sb = new StringBuilder();
		if( minutes < 2 ){
			sb.append( String.valueOf( 1 ) + " min" );
		}else{
			hours = (int)minutes / 60;
			days  = hours / 24;
			if(days > 0) hours -= (days * 24);
			m = (int) minutes % 60;
			sb.append(days > 0 ? String.valueOf(days) + (days > 1 ? " days" : " day") + " ": "");
			sb.append(hours > 0 ? String.valueOf(hours) + (hours > 1 ? " hrs" :" hr") + " " : "");
			sb.append( String.valueOf( m ) + " mins" );
		}
		return sb.toString();
	}
	
	/**
	 * Formatted stored timestamp to show duration
	 * 
	 * @param timeStamp
	 * @return formatted duration between timeStamp & now
	 */
	public static String getDurationString(long timeStamp){
		timeStamp = (System.currentTimeMillis() / 1000) - timeStamp;
		int hours = (int) timeStamp / 3600;
		int minutes = (int) (timeStamp % 3600) / 60;
		
		StringBuilder sb = new StringBuilder();
		sb.append( hours > 0 ? String.valueOf( hours ) + ( hours > 1 ? " hrs" : " hr" ) + " " : "" );
		sb.append( minutes > 0 ? String.valueOf( minutes ) + ( minutes > 1 ? " mins" : " min" ) : "" );
		if(hours < 1 && minutes < 1) sb.append(( timeStamp >= 1 ? String.valueOf( timeStamp ) : "1") + " sec" );	
		return sb.toString();
	}

	/**
	 * Get the current mCOMET manager app version
	 * 
	 * @return manager app version
	 */
	public static String getManagerVersion(){
		try {
			return MainApp.getAppContext().getPackageManager().getPackageInfo(MainApp.getAppContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
	
	/**
	 * Return time stamp formatted with the default time zone
	 * 
	 * @param ms
	 * @return formatted time stamp
	 */
	public static String formatIfModifiedSince(long ms) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis( ms );
		return format.format(cal.getTime());
	}

	/**
	 * Send mCOMET manager's error reports file
	 * 
	 * @param context 
	 * @return true if the error reports file exists to send
	 */
	public static boolean sendErrorReport(Context context) {
		// get a handle to the "files" directory
		File dir = MainApp.getAppContext().getFilesDir();
		String logFileName = "mcomet_manager_error_reports.txt";
		File logFile = new File(dir, logFileName );
		if( !logFile.exists() ) return false;
			
		// The file is private, so the mail app reads it through the manifest's FileProvider
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", logFile);
		
		Intent emailIntent = new Intent( Intent.ACTION_SEND );
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
		emailIntent.putExtra(Intent.EXTRA_TEXT, "--error reports attached--");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "mCometManager Error Report");
		emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		emailIntent.setType("plain/text");
		context.startActivity(Intent.createChooser(emailIntent, "Send Error Report:"));
		
		return true;
	}
	
	/**
	 * Send mCOMET manager's debug log file
	 * 
	 * @param context
	 * @return true if logs exist to send
	 */
	public static boolean sendDebugLogs(Context context){
		//Zip log files
		Utilities.zip();
		
		// get a handle to the "files" directory
		File dir = MainApp.getAppContext().getFilesDir();
		String logFileName = "mcomet_manager_debug_logs.zip";
		File logFile = new File(dir, logFileName);
		logFile.setWritable(true, false);
		logFile.setReadable(true, false);
		if( !logFile.exists() ) return false;
		
		Uri logUri = Uri.fromFile(logFile);
		
		Intent emailIntent = new Intent( Intent.ACTION_SEND );
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
		emailIntent.putExtra(Intent.EXTRA_STREAM, logUri);
		emailIntent.setType("plain/text");
		context.startActivity(Intent.createChooser(emailIntent, "Debug Logs:"));
		
		return true;
	}
	public static void zip(){
		File dir = MainApp.getAppContext().getFilesDir();
		File output = new File(dir, "mcomet_manager_debug_logs.zip");
			String[] files = {
					new File(dir, "mcometmanagerdebuglogA.txt").getPath(), 
					new File(dir, "mcometmanagerdebuglogB.txt").getPath()
			};

			try{
				ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(output.getAbsolutePath())));
				BufferedInputStream origin = null;
				try{
					byte data[] = new byte[2048];
					for(int i = 0; i < files.length; i++) {
						// A missing file is left out; the other is still zipped
						if(!new File(files[i]).exists()) continue;
						FileInputStream fi = new FileInputStream(files[i]);
						origin = new BufferedInputStream(fi, 2048);
						ZipEntry ze = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
						out.putNextEntry(ze);
						
						int count;
			            while ((count = origin.read(data, 0, 2048)) != -1) {
			                out.write(data, 0, count);
			            }
			            origin.close();
			        }      
				}
				catch(Exception e){
					try{
						if(origin != null) origin.close();
					}catch(IOException ex){
						ex.printStackTrace();
					}
					e.printStackTrace();
				}
				finally {
		            out.close();
		        }
			}catch(Exception e){
				e.printStackTrace();
			}
	}
	
	/**
	 * Return a viable message for Exception thrown
	 * 
	 * @param ex
	 * @return exception message
	 */
	public static String getExMessage(Throwable ex){
		String exMessage = ex.getMessage();
		return exMessage == null || exMessage.length() == 0 ? ex.toString() : exMessage;
	}
}
