package com.syvalio.roomunitapplication.widget;

class GridCell {
   public int appWidgetId;
   public int layoutId;
   
   public GridCell(int appWidgetId, int layoutId) {
      this.appWidgetId = appWidgetId;
      this.layoutId = layoutId;
   }
   
   /**
    * Two cells are equal when their app widget ids match.
    */
   @Override
   public boolean equals(Object obj) {
      // null or any non-GridCell gives false. Layout ids are ignored, so (1,0) equals (1,5).
      boolean equal = true;
      equal = (obj instanceof GridCell);
      if (equal && obj != this) {
         GridCell cell = (GridCell) obj;
         equal = (appWidgetId == cell.appWidgetId);
      }
      return equal;
   }
}
