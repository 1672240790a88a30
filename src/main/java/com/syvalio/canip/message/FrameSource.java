/*
 * Marker interface extending Frame, so implementers supply toBytes and getLength.
 */
package com.syvalio.canip.message;

public interface FrameSource extends Frame {}
