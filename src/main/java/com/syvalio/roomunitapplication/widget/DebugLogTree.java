package com.syvalio.roomunitapplication.widget;

import android.os.Build;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A logging tree that forwards its requests to the the Android logging
 * utilities.
 */
public class DebugLogTree extends LogTree {
   /**
    * Strips trailing suffixes such as "$1" or "$2$1".
    */
   private static final Pattern ANONYMOUS_CLASS_PATTERN = Pattern.compile("(\\$\\d+)+$");

   @Override
   final String getTag() {
      String tag = super.getTag();
      if (tag != null) {
         return tag;
      }

      // Frame 5 is the caller of Logger: frames 0 to 4 are this method, prepareLog, the LogTree
      // level method, the RootLogTree method and the Logger method.
      StackTraceElement[] stackTrace = new Throwable().getStackTrace();
      if (stackTrace.length <= 5) {
         throw new IllegalStateException(
               "Synthetic stacktrace didn't have enough elements: are you using proguard?");
      }
      int index = 0;
      // When that frame's class name contains "LogService", two more frames are skipped to reach
      // the code above it.
      if (stackTrace[5].getClassName().contains("LogService")) {
         index = 2;
      }
      return createStackTraceTag(stackTrace[5 + index]);
   }

   /**
    * Extract the tag which should be used for the message from the
    * <tt>element</tt>.
    * By default this will use the class name without any anonymous class
    * suffixes (e.g., <tt>Foo$1</tt> becomes <tt>Foo</tt>).
    */
   protected String createStackTraceTag(StackTraceElement element) {
      String tag = element.getClassName();
      Matcher m = ANONYMOUS_CLASS_PATTERN.matcher(tag);
      if (m.find()) tag = m.replaceAll("");
      tag = tag.substring(tag.lastIndexOf('.') + 1);
      // Below API 24 the tag is cut to 23 characters, the tag length limit of older platform
      // versions.
      if (tag.length() > 23 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
         tag = tag.substring(0, 23);
      }
      return tag;
   }

   @Override
   protected void log(int priority, String tag, String message, Throwable t) {
      // Messages shorter than 4000 characters go out in one call. Longer ones are split at
      // newlines, and any line longer than 4000 characters goes out in 4000-character pieces; for
      // example, a 9000-character line gives 4000, 4000 and 1000. The newline characters
      // themselves are not printed.
      if (message.length() < 4000) {
         if (priority == Log.ASSERT) {
            Log.wtf(tag, message);
         } else {
            Log.println(priority, tag, message);
         }
         return;
      }

      // Split by line, then ensure each line can fit into Log's maximum length.
      for (int i = 0, length = message.length(); i < length; i++) {
         int newline = message.indexOf('\n', i);
         newline = newline != -1 ? newline : length;
         while (true) {
            int end = Math.min(newline, i + 4000);
            String part = message.substring(i, end);
            if (priority == Log.ASSERT) {
               Log.wtf(tag, part);
            } else {
               Log.println(priority, tag, part);
            }
            if (end == newline) {
               // i now sits on the newline, and the loop's i++ steps past it.
               i = end;
               break;
            }
            i = end;
         }
      }
   }
}
