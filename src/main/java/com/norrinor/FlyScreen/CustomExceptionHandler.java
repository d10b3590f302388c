/*
 * Records crash reports before the platform's usual crash handling runs. The constructor keeps
 * whichever default handler is in place when the object is built. uncaughtException builds a text
 * report from optional debug info, the exception with its stack frames, and each chained cause
 * with its own frames. It writes the report to the configured file when the report concerns the
 * app, then always passes the exception on to the kept handler.
 */
package com.norrinor.FlyScreen;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultUEH;
    private String filename; //Full name of the crash file
 
    public CustomExceptionHandler(String filename) {
        this.filename = filename;
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }
 
    public void uncaughtException(Thread t, Throwable e) {
        String report = "";
        StackTraceElement[] arr = e.getStackTrace();
 
        // Debug info from CustomControlView is placed at the top of the report when it is set.
        if (CustomControlView.infoForDebug != null) { 
        	report += "\n\n infoForDebug=" + CustomControlView.infoForDebug + " \n\n";
        }
        
        report += e.toString() + "\n\n";
        report += "--------- Stack trace ---------\n\n";
        
        int i;
        for (i = 0; i < arr.length; i++) {
        	
            report += "    " + arr[i].toString() + "\n";
        }
        report += "-------------------------------\n\n";
 
        // Append every chained cause with its own stack trace
        Throwable cause = e.getCause();
        while(cause != null) {
            report += "--------- Cause ---------\n\n";
            report += cause.toString() + "\n\n";
            arr = cause.getStackTrace();
            for (i=0; i < arr.length; i++) {
                report += "    " + arr[i].toString() + "\n";
            }
            report += "-------------------------------\n\n";
            cause = cause.getCause();
        }
    
        // A report is written only when its text mentions one of the two package fragments and a
        // file name was given; any other crash leaves the file untouched.
        if ( (report.contains("norrinor") || report.contains("codecarpet")) 
        		&& filename != null ){ //The exception refers to our application.
	        writeToFile(report);
        }
        defaultUEH.uncaughtException(t, e);
    }
    
    private void writeToFile(String stacktrace) {
        try {
            // FileWriter without append replaces the file, so only the latest report is kept. A
            // write failure is printed and swallowed, so the kept handler still runs.
            BufferedWriter bos = new BufferedWriter(new FileWriter(filename));
            bos.write(stacktrace);
            bos.flush();
            bos.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
