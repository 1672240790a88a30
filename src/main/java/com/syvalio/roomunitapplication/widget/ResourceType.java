/*
 * Pairs each resource kind with its lower-case resource type name.
 */
package com.syvalio.roomunitapplication.widget;

enum ResourceType {
   ID("id"),
   LAYOUT("layout");
   final String resourceName;
   
   ResourceType(String resourceName) {
      this.resourceName = resourceName;
   }
}
