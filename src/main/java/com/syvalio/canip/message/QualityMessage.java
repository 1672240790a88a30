/*
 * Marker interface extending Message with no extra members.
 */
package com.syvalio.canip.message;

public interface QualityMessage extends Message {}
