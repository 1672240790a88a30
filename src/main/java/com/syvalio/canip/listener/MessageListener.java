/*
 * Callback that receives a decoded message together with the UUID of the session it arrived on.
 */
package com.syvalio.canip.listener;

import com.syvalio.canip.message.Message;

import java.util.UUID;

public interface MessageListener {

  void onMessage(UUID id, Message message);
}
