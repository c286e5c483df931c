/*
 * Turns a throwable into a text crash report and appends it to a private app file. The constructor
 * logs the throwable through Logger.e and saves the report at once. saveReport asks
 * getReportString for the text, which joins account fields from SetupTable, package details, Build
 * properties and the stack trace. A failure while building the report gives a one-line exception
 * message in its place, and a failure while writing is only printed.
 */
package com.sollaren.mcometmanager.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.sollaren.mcometmanager.database.SetupTable;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class ErrorReport {

	private Context context;
	private Throwable e;
	
	public ErrorReport(Context context, Throwable e) {
		this.context = context;
		this.e = e;
		// Logged before the file write, so the crash reaches logcat even if saving fails.
		Logger.e("mCometManager", "uncaughtExcepion ", e);
		saveReport();
	}

	public void saveReport() {
			
			//Append error report to the app's private file; Utilities.sendErrorReport shares it
			try{
				String reportFileName = "mcomet_manager_error_reports.txt";
				// With MODE_APPEND, reports pile up across crashes; nothing here truncates the
				// file.
				FileOutputStream fileStream = context.openFileOutput(reportFileName, Context.MODE_PRIVATE | Context.MODE_APPEND);
				String report = getReportString();
				// getBytes uses the platform default charset.
				fileStream.write(report.getBytes());
				fileStream.close();
			}catch(FileNotFoundException e){
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	public String getReportString() {
		String stackTrace = "";
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			SetupTable setupTable = SetupTable.getInstance();
			
			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			// The printed trace includes any chained causes.
			e.printStackTrace(printWriter);
			stackTrace = result.toString();

			String report = "*****mComet Manager crash report*****\n"
					+ "\n--user info--\n" 
					+ "email: " + setupTable.getString("col_email") + "\n"
					+ "account num: " + setupTable.getString("col_account_num") + "\n"
					+ "\n--device info--\n" 
					+ "manager version: " + packageInfo.versionName + "\n" 
					+ "package name: " + packageInfo.packageName + "\n"
					+ "android version: " + android.os.Build.VERSION.RELEASE + "\n" 
					+ "device model: " + android.os.Build.MODEL + "\n" 
					+ "manufacturer: " + android.os.Build.BRAND + "\n" 
					+ "board: " + android.os.Build.BOARD + "\n" 
					+ "device: " + android.os.Build.DEVICE + "\n" 
					+ "display: " + android.os.Build.DISPLAY + "\n" 
					+ "model: " + android.os.Build.MODEL + "\n" 
					+ "ID: " + android.os.Build.ID + "\n" 
					+ "product: " + android.os.Build.PRODUCT + "\n" 
					+ "tags: " + android.os.Build.TAGS + "\n" 
					+ "time: " + android.os.Build.TIME + "\n" 
					+ "type: " + android.os.Build.TYPE + "\n" 
					+ "user: " + android.os.Build.USER + "\n" 
					+ "\n--stacktrace--\n" 
					+ stackTrace;
			return report;
		} catch (Exception ex) {
			// Whether a lookup fails or SetupTable fails, a line is still written, but it has no
			// stack trace or device info.
			return "EXCEPTION @ErrorReporter.getReportString: " + ex.toString();
		}
	}
}
