package com.syvalio.roomunitapplication.widget;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Utility class for logging events that originate from distinct points in the
 * codebase.
 * <p>
 * 
 */
public abstract class LogTree {
   final ThreadLocal tagHolder = new ThreadLocal();

   /**
    * Turns a message and an optional throwable into one string. An empty message counts as null;
    * with no throwable as well, nothing is logged, and with one, only its stack trace is.
    */
   private void prepareLog(int priority, Throwable t, String message, Object...args) {
      String tag = getTag();
      if (!isLoggableTag(tag, priority)) {
         return;
      }

      // Consume tag even when message is not loggable so that next message is
      // correctly tagged.

      if (message != null && message.length() == 0) {
         message = null;
      }
      if (message == null) {
         if (t == null) {
            return; // Swallow message with no message nor exception.
         }
         message = stackTraceToString(t);
      } else {
         // Format only when args exist, so a message containing '%' and no args is logged as
         // written instead of going through String.format.
         if (args != null && args.length > 0) {
            message = formatMessage(message, args);
         }
         // The stack trace follows on a new line, and the throwable is also passed to log.
         if (t != null) {
            message += "\n" + stackTraceToString(t);
         }
      }

      log(priority, tag, message, t);
   }

   private String stackTraceToString(Throwable t) {
      // 256 is only the starting buffer size. printStackTrace also writes any causes.
      StringWriter sw = new StringWriter(256);
      PrintWriter pw = new PrintWriter(sw, false);
      t.printStackTrace(pw);
      pw.flush();
      return sw.toString();
   }

   String getTag() {
      String tag = (String) tagHolder.get();
      if (tag != null) {
         // Removing the tag after reading makes it apply to exactly one message on this thread.
         tagHolder.remove();
      }
      return tag;
   }

   /**
    * Write a log message to its destination. Called for all level-specific
    * methods by default.
    *
    * @param priority Log level. See {@link Log} for constant definitions.
    * @param t Accompanying exceptions. May be {@code null}.
    * @see Log#VERBOSE
    * @see Log#DEBUG
    * @see Log#INFO
    * @see Log#WARN
    * @see Log#ERROR
    * @see Log#ASSERT
    */
   protected abstract void log(int priority, String tag, String message, Throwable t);

   @SuppressWarnings("UnusedDeclaration")
   // Public API.
   public void verbose(String message, Object...args) {
      prepareLog(Log.VERBOSE, null, message, args);
   }

   /**
    * Log an exception at {@link Log#ERROR}.
    */
   @SuppressWarnings("UnusedDeclaration")
   // Public API.
   public void logThrowable(Throwable t) {
      // A null message makes the output the stack trace alone, at ERROR.
      prepareLog(Log.ERROR, t, null, new Object[] {});
   }

   /**
    * Return whether a message at {@code priority} should be logged.
    * 
    * @deprecated use {@link #isLoggableTag(String, int)}
    */
   @Deprecated
   protected boolean isLoggable(int priority) {
      // The base class allows every priority; subclasses filter by overriding isLoggableTag.
      return true;
   }

   /**
    * Return whether a message at {@code priority} or {@code tag} should be
    * logged.
    */
   protected boolean isLoggableTag(String tag, int priority) {
      //noinspection deprecation
      return isLoggable(priority);
   }

   /**
    * Log at {@link Log#DEBUG} a message with optional format args.
    */
   @SuppressWarnings("UnusedDeclaration")
   // Public API.
   public void debug(String message, Object...args) {
      prepareLog(Log.DEBUG, null, message, args);
   }

   /**
    * Log at {@link Log#INFO} a message with optional format args.
    */
   @SuppressWarnings("UnusedDeclaration")
   // Public API.
   public void info(String message, Object...args) {
      prepareLog(Log.INFO, null, message, args);
   }

   /**
    * Log at {@link Log#WARN} a message with optional format args.
    */
   @SuppressWarnings("UnusedDeclaration")
   // Public API.
   public void warn(String message, Object...args) {
      prepareLog(Log.WARN, null, message, args);
   }

   /**
    * Log at {@link Log#ERROR} a message with optional format args.
    */
   @SuppressWarnings("UnusedDeclaration")
   // Public API.
   public void error(String message, Object...args) {
      prepareLog(Log.ERROR, null, message, args);
   }

   /**
    * Formats a log message with optional arguments.
    */
   protected String formatMessage(String message, Object[] args) {
      // Uses the default locale, so number formatting follows the device. A bad specifier throws
      // IllegalFormatException out of the logging call.
      return String.format(message, args);
   }
}
