/*
 * Declares an empty package-private class with no members.
 */
package com.syvalio.roomunitapplication.widget;

class UnusedPlaceholder {
}
