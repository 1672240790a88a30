package com.google.android.gms.dynamite;

public final class DynamiteModule {
   /**
    * Each thread holds its own separate value here.
    */
   private static final ThreadLocal e = new ThreadLocal();
   private static final h f = new b_2();
   public static final a_2 a = new c();
   /**
    * Not final, unlike its neighbours, so it can be reassigned.
    */
   private static a_2 g = new d();
   public static final a_2 b = new e();
   public static final a_2 c = new f();
   public static final a_2 d = new g();

}
