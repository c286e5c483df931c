package com.sollaren.mcometmanager.utilities;

import android.content.Context;

public class ErrorHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler exceptionHandler;
	private static ErrorHandler errorHandler;
	private Context context;

	public void uncaughtException( Thread thread, Throwable throwable ) {
		new ErrorReport(context, throwable);
		//Pass on to the previous default handler after the report is saved
		exceptionHandler.uncaughtException(thread, throwable);
	}
	public static ErrorHandler getInstance(){
		if(errorHandler == null){
			errorHandler = new ErrorHandler();
		}
		return errorHandler;
	}
	
	/**
	 * Call once to initialize this error handler
	 * 
	 * @param context
	 */
	public void initialize(Context context){
		exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		this.context = context;
	}
}
