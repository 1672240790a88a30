/*
 * Chainable wrapper around one SpannableStringBuilder, used to assemble the styled temperature
 * text piece by piece.
 */
package com.syvalio.roomunitapplication.widget;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * helper class for constructing <tt>SpannableStringBuilder</tt> objects.
 */
class SpannedTextBuilder {
   final TemperatureWidget widget;
   private final SpannableStringBuilder text;
   
   SpannedTextBuilder(TemperatureWidget widget) {
      this.widget = widget;
      this.text = new SpannableStringBuilder();
   }
   
   public SpannableStringBuilder getText() {
      return text;
   }
   
   public SpannedTextBuilder append(CharSequence str) {
      text.append(str);
      return this;
   }
   
   public SpannedTextBuilder appendStyled(CharSequence str, Object...styles) {
      // Recorded before the append so the spans start where the new text begins.
      int start = text.length();
      append(str);
      for (Object style : styles) {
         // Each style covers exactly the appended range, and the exclusive end keeps later appends
         // outside it: appending "ab" then "cd" gives spans 0–2 and 2–4.
         text.setSpan(style, start, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE); 
      }
      return this;
   }
}
