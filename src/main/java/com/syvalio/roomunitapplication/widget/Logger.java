/*
 * Static logging front end. Every call goes to one RootLogTree, which repeats it on each tree in
 * the trees array. plant adds a tree while holding the treeList lock and swaps in a fresh array
 * snapshot, so readers loop over it without locking. The static block plants a DebugLogTree when
 * the class loads.
 */
package com.syvalio.roomunitapplication.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Static logging facade that forwards every call to the planted trees.
 */
public final class Logger {
   private static final LogTree[] EMPTY_TREES = new LogTree[0];
   private static final List treeList = new ArrayList();
   // Both fields guarded by 'treeList'.
   static volatile LogTree[] trees = Logger.EMPTY_TREES;
   private static final LogTree ROOT_TREE = new RootLogTree();
   
   static {
      // attach a debugging tree to debug
      plant(new DebugLogTree());
   }

   public static void plant(LogTree tree) {
      if (tree == null) {
         throw new NullPointerException("tree == null");
      }
      if (tree == ROOT_TREE) {
         throw new IllegalArgumentException("Cannot plant Timber into itself.");
      }
      synchronized (treeList) {
         treeList.add(tree);
         // A new array is published instead of the old one being changed, so a loop already
         // running over trees keeps its own snapshot.
         trees = (LogTree[]) treeList.toArray(new LogTree[treeList.size()]);
      }
   }
   
   public static void verbose(String message, Object...args) {
      ROOT_TREE.verbose(message, args);
   }

   public static void logThrowable(Throwable t) {
      ROOT_TREE.logThrowable(t);
   }
   
   public static void debug(String message, Object...args) {
      ROOT_TREE.debug(message, args);
   }
   
   public static void info(String message, Object...args) {
      ROOT_TREE.info(message, args);
   }
   
   public static void warn(String message, Object...args) {
      ROOT_TREE.warn(message, args);
   }
   
   public static void error(String message, Object...args) {
      ROOT_TREE.error(message, args);
   }
   

}
