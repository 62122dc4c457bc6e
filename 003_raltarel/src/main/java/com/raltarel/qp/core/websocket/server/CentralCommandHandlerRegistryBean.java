/*
 * Routes incoming commands to a handler chosen by command type and keeps a registry of extra
 * handlers keyed by type name. Five types go straight to injected managers; any other type is
 * looked up in the shared static map, which registerCommandHandler and unregisterCommandHandler
 * fill and empty at run time. Whatever handler answers, its result is passed through
 * ResultUtil.processOutgoingResult before it is returned, and a QException is logged and rethrown.
 */
package com.raltarel.qp.core.websocket.server;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.handlers.CommandHandlerResolver;
import com.raltarel.qp.appointment.AppointmentManager;
import com.raltarel.qp.core.agent.DaemonManager;
import com.raltarel.qp.core.agent.JiqlManager;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.domain.fm.CentralFaultManager;
import com.raltarel.qp.core.media.MediaHandler;
import com.raltarel.qp.core.util.ResultUtil;
import com.raltarel.qp.customer.connector.CustomerCommandHandler;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class CentralCommandHandlerRegistryBean {

   private static final Logger log = LoggerFactory
            .getLogger(CentralCommandHandlerRegistryBean.class);

   /**
    * Static, so every pooled instance of this stateless bean sees the same registrations; keys are
    * command type names.
    */
   private static Map<String, CommandHandlerResolver> map = Collections
            .synchronizedMap(new HashMap<String, CommandHandlerResolver>());

   @EJB
   private DaemonManager daemonManager;
   
   @EJB
   private JiqlManager jiqlManager;
   
   @EJB
   private MediaHandler mediaManager;
   
   @EJB
   private AppointmentManager appointmentManager;
   
   @EJB
   private CustomerCommandHandler customerManager;
   
   @EJB
   private CentralFaultManager faultManager;

   public CentralCommandHandlerRegistryBean() {}

   /**
    * Searches for a handler matching the command type supplied in the command.
    * If a handler is found it's handleCommand() method will be called.
    * 
    * @param cmd the command to send to the handler.
    * @return the result.
    * @throws QException if something goes bad.
    */
   public Result notifyHandler(Command cmd) throws QException {
      try {
         Result result = null;
         // Each handler is called with null as its second argument.
         switch (cmd.getCommandType()) {
            case DAEMON:
               result = daemonManager.handleCommand(cmd, null);
               break;
               
            case QAGENT_MANAGER:
               result = jiqlManager.handleCommand(cmd, null);
               break;
            
            case MEDIA:
               result = mediaManager.handleCommand(cmd, null);
               break;
            
            case CUSTOMER:
               result = customerManager.handleCommand(cmd, null);
               break;
            
            case APPOINTMENT:
               result = appointmentManager.handleCommand(cmd, null);
               break;
               
            default:
               // The lookup key is the enum constant's name(), so a resolver registered under any
               // other spelling is never found, as HashMap compares keys with equals.
               CommandHandlerResolver commandHandlerResolver = map.get(cmd
                        .getCommandType().name());
               if (commandHandlerResolver != null) {
                  result = commandHandlerResolver.getCommandHandler()
                           .handleCommand(cmd, null);
               } else {
                  // Unknown types fail with E3120, whose single argument joins type name and
                  // command with a colon, such as TYPE:command.
                  throw new QException("QPCore", QExceptionCode.E3120,
                           new String[]{cmd.getCommandType().name() + ":"
                                    + cmd.getCommand()});
               }
         }
         // Every handler result is cast to QPResult here, so a result of another Result type ends
         // in a ClassCastException.
         result = ResultUtil.processOutgoingResult((QPResult) result);
         return result;
      }catch(QException qe){
         log.error("Could not handle command [{}] : {}",
                  cmd.getCommandType().name() + ':' + cmd.getCommand(),
                  qe.getMessage());
         throw qe;
      }
   }
   
   public void registerCommandHandler(String command,
            CommandHandlerResolver resolver) {
      // Locking the map itself makes the containsKey check and the put one step, so two concurrent
      // registrations for one type cannot both succeed; the first wins and later ones are only
      // logged.
      synchronized (map) {
         if (map.containsKey(command)) {
            log.warn("Could not register CommandHandler " + resolver
                     + " for commandType " + command + ". Already registered.");
            return;
         }
         map.put(command, resolver);
      }
      if (log.isInfoEnabled()) {
         log.info("Registered CommandHandlerResolver for command type "
                  + command);
      }
   }
   
   public void unregisterCommandHandler(String command) {
      // Unregistering a type that was never registered only logs a warning; nothing is thrown.
      synchronized (map) {
         if (!map.containsKey(command)) {
            log.warn("Could not unregister CommandHandlerResolver for command type"
                     + command + ". Was not registered.");
            return;
         }
         map.remove(command);
      }
   }
}
