/*
 * Log tree behind Logger's static calls. Each level method is overridden to loop over Logger.trees
 * and repeat the call on every planted tree, so this tree never formats or writes anything itself.
 */
package com.syvalio.roomunitapplication.widget;

/**
 * root tree that pipes events to other trees
 *
 */
final class RootLogTree extends LogTree {
   
   @Override
   protected void log(int priority, String tag, String message, Throwable t) {
      // Reached only if a level method lacks an override, because the overrides bypass prepareLog,
      // the only caller of log.
      throw new AssertionError("Missing override for log method.");
   }
   
   @Override
   public void verbose(String message, Object...args) {
      for (LogTree tree : Logger.trees) {
         tree.verbose(message, args);
      }
   }

   @Override
   public void logThrowable(Throwable t) {
      for (LogTree tree : Logger.trees) {
         tree.logThrowable(t);
      }
   }
   @Override
   public void debug(String message, Object...args) {
      for (LogTree tree : Logger.trees) {
         tree.debug(message, args);
      }
   }
   @Override
   public void info(String message, Object...args) {
      for (LogTree tree : Logger.trees) {
         tree.info(message, args);
      }
   }
   @Override
   public void warn(String message, Object...args) {
      for (LogTree tree : Logger.trees) {
         tree.warn(message, args);
      }
   }
   @Override
   public void error(String message, Object...args) {
      for (LogTree tree : Logger.trees) {
         tree.error(message, args);
      }
   }
}
