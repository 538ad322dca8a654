/*
 * As an uncaught-exception handler, it turns a crash into a send intent. The stack trace, plus the
 * URI of whatever intent was last recorded through setLastIntent, goes into an ACTION_SEND chooser
 * started from the application context. Whether or not building or starting that chooser succeeds,
 * the finally block passes the crash on to the handler that was the default when this reporter was
 * constructed. lastIntent is static, so every reporter shares it.
 */
package com.valvovio.droidguide;

import android.content.Context;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.annotation.Nullable;

/**
 * The process-wide handler for uncaught exceptions: it offers the user to send a report (the
 * stack trace and the intent of the last screen opened), then hands the crash on to the handler
 * that was there before, which ends the process.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

  /**
   * Static so that any screen can record its intent without a reference to a reporter; each call
   * replaces the one before.
   */
  @Nullable
  private static Intent lastIntent;

  private final Context context;
  private final String subject;
  @Nullable
  private final Thread.UncaughtExceptionHandler previousHandler;

  public CrashReporter(Context context, String subject) {
    // The application context is kept so the handler holds no activity; starting an activity from
    // it needs FLAG_ACTIVITY_NEW_TASK below.
    this.context = context.getApplicationContext();
    this.subject = subject;
    // Analytics makes a reporter for each session; only the system's handler is handed on to, so
    // that one crash offers one report.
    Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    // This may stay null when no default handler was set before; then the crash goes no further
    // than the chooser.
    this.previousHandler =
        previous instanceof CrashReporter ? ((CrashReporter) previous).previousHandler : previous;
  }

  public static void setLastIntent(Intent intent) {
    lastIntent = intent;
  }

  @Override
  public void uncaughtException(Thread thread, Throwable e) {
    try {
      StringWriter report = new StringWriter();
      e.printStackTrace(new PrintWriter(report));
      if (lastIntent != null) {
        // toUri(0) turns the intent's action, data and extras into one string for the report text.
        report.append("\nLast intent: ").append(lastIntent.toUri(0));
      }
      Intent send = new Intent(Intent.ACTION_SEND);
      send.setType("message/rfc822");
      send.putExtra(Intent.EXTRA_SUBJECT, subject);
      send.putExtra(Intent.EXTRA_TEXT, report.toString());
      // FLAG_ACTIVITY_NEW_TASK is required because the application context is not an activity.
      context.startActivity(
          Intent.createChooser(send, subject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } finally {
      // This runs even when building or starting the chooser throws, so the crash still reaches
      // the earlier handler.
      if (previousHandler != null) {
        previousHandler.uncaughtException(thread, e);
      }
    }
  }
}
