/*
 * Dispatches each incoming event to at most one handler chosen by its event type, and logs and
 * swallows any exception the handler throws. Types without a case are ignored.
 */
package com.raltarel.qp.core.websocket.server;

import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.core.agent.DaemonManager;
import com.raltarel.qp.core.agent.JiqlManager;
import com.raltarel.qp.core.domain.fm.CentralFaultManager;
import com.raltarel.qp.core.event.cfm.CentralCfmEventHandler;
import com.raltarel.qp.core.media.MediaHandler;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class CentralEventListenerRegistryBean {

   private static final Logger log = LoggerFactory
            .getLogger(CentralEventListenerRegistryBean.class.getName());

   @EJB
   private DaemonManager daemonManager;
   
   @EJB
   private JiqlManager jiqlManager;
   
   @EJB
   private MediaHandler mediaManager;
   
   @EJB
   private CentralFaultManager faultManager;
   
   @EJB
   private CentralCfmEventHandler cfmEventHandler;

   public CentralEventListenerRegistryBean() {}

   public void notifySubscriber(Event evt) {

      try {
         //Call each event listener with the event, we are 1:1.
         switch(evt.getEventType()){
            
            case DAEMON:
               daemonManager.handleEvent(evt);
               break;
            case CMS:
               mediaManager.handleEvent(evt);
               break;
            // Connection events and queue-agent events share the same handler.
            case CONNECTION:
            case QAGENT:
            	jiqlManager.handleEvent(evt);
            	break;
            case FM:
               faultManager.handleEvent(evt);
               break;
            case PUBLIC:
               cfmEventHandler.handleEvent(evt);
            default:
               break;
         }
      } catch (Exception e) {
         // Catching Exception keeps a failing handler from reaching the caller; the event and
         // message are always logged at error level, and the stack trace is added only when debug
         // logging is enabled.
         StringBuilder errorMessage =  new StringBuilder("Error when handling event [").append(evt).append("] : ")
                  .append(e.getMessage());
         if(log.isDebugEnabled()){
            log.error(errorMessage.toString(), e);
         }else {
            log.error(errorMessage.toString());
         }
      }
   }
}
