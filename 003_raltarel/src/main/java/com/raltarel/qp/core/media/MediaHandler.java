/*
 * Local business interface letting one bean both receive media events and handle media commands.
 */
package com.raltarel.qp.core.media;

import com.raltarel.qp.api.event.EventListener;
import com.raltarel.qp.api.handlers.CommandHandler;

import javax.ejb.Local;

@Local
public interface MediaHandler extends EventListener, CommandHandler {
}
