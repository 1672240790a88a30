/*
 * Builds a typed payload from object ID, sub-index and raw bytes.
 */
package com.syvalio.canip.factory;

import com.syvalio.canip.payload.BasePayload;

public interface PayloadFactory {
	BasePayload create(short objectID, byte subIndex, byte[] payload);
}
