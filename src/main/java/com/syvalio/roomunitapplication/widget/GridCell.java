package com.syvalio.roomunitapplication.widget;

class GridCell {
   public int row;
   public int column;
   
   public GridCell(int row, int column) {
      this.row = row;
      this.column = column;
   }
   
   /**
    * Two cells are equal when their rows match.
    */
   @Override
   public boolean equals(Object obj) {
      // null or any non-GridCell gives false. Columns are ignored, so (1,0) equals (1,5).
      boolean equal = true;
      equal = (obj instanceof GridCell);
      if (equal && obj != this) {
         GridCell cell = (GridCell) obj;
         equal = (row == cell.row);
      }
      return equal;
   }
}
