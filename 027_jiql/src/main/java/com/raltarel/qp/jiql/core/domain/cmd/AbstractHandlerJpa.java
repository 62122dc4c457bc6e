/*
 * Persists a command or event handler and dispatches incoming commands and events to the
 * implementation in its HandlerDefinitionJpa, either a script run by a javax.script engine or a
 * JVM class obtained through HandlerUtil. handleCommand and handleEvent first reject the wrong
 * handler type, then pick the script or class path. The script engine, script text, handler id and
 * class delegates are transient fields filled on first use and reused after. Script runs bind the
 * command or event and the caller, and read back a "result" variable for commands. Script failures
 * become QExceptions: codes embedded in the error text are rebuilt, and ScriptExceptions with a
 * script stack frame get coded detail naming the failing line and the unit or device.
 */
package com.raltarel.qp.jiql.core.domain.cmd;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.command.ResultType;
import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.device.Unit;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.api.handlers.EventHandler;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.util.HandlerUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MappedSuperclass
public abstract class AbstractHandlerJpa implements CommandHandler, EventHandler {
   private static final Logger log = LoggerFactory.getLogger(AbstractHandlerJpa.class);

   /**
    * Ids come from the id_gen table row keyed cm_handlers, reserved in blocks of five.
    */
   @Id
   @Column(name = "id")
   @GeneratedValue(strategy = GenerationType.TABLE, generator = "jiql_seq_table")
   @TableGenerator(name = "jiql_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "cm_handlers", allocationSize = 5)
   protected Long id;

   @Column(name = "name")
   protected String name;

   @Column(name = "device")
   protected String device;

   @Column(name = "template", length = 255)
   protected String templateName;

   @Column(name = "idx")
   protected Integer index;

   @Column(name = "handler_type")
   @Enumerated(EnumType.STRING)
   protected HandlerType handlerType;

   @Column(name = "handler_domain")
   @Enumerated(EnumType.STRING)
   protected HandlerDomain handlerDomain;

   /**
    * Loaded eagerly because every dispatch reads the handler definition to choose the script or
    * class path.
    */
   @ManyToOne(fetch = FetchType.EAGER)
   protected HandlerDefinitionJpa handlerDefinitionJpa;

   protected AbstractHandlerJpa() {
   }

   /**
    * handlerDomain must be non-null, since its lowercased name is taken here.
    */
   protected AbstractHandlerJpa(String name, String template, HandlerType handlerType, HandlerDomain handlerDomain, HandlerDefinitionJpa handlerDefinition, int index) {
      this.name = name;
      this.templateName = template;
      this.handlerType = handlerType;
      this.handlerDomain = handlerDomain;
      this.handlerDefinitionJpa = handlerDefinition;
      this.index = index;

      setCallerScriptVariableName(handlerDomain.toString().toLowerCase());
   }

   public Long getId() {
      return id;
   }

   public void setId(Long id) {
      this.id = id;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public HandlerType getHandlerType() {
      return handlerType;
   }

   public void setHandlerType(HandlerType type) {
      handlerType = type;
   }

   /**
    * Derived from handlerDomain on each call, and this is the name the caller is bound under in
    * scripts; a null handlerDomain throws NullPointerException.
    */
   public String getCallerScriptVariableName() {
      return handlerDomain.toString().toLowerCase();
   }

   public void setCallerScriptVariableName(String callerScriptVariableName) {
      this.callerScriptVariableName = callerScriptVariableName;
   }

   public HandlerDomain getHandlerDomain() {
      return handlerDomain;
   }

   public void setHandlerDomain(HandlerDomain handlerDomain) {
      this.handlerDomain = handlerDomain;
   }

   public HandlerDefinitionJpa getHandlerDefinitionJpa() {
      return handlerDefinitionJpa;
   }

   public void setHandlerDefinitionJpa(HandlerDefinitionJpa handlerDefinitionJpa) {
      this.handlerDefinitionJpa = handlerDefinitionJpa;
   }

   public String getDevice() {
      return device;
   }

   public void setDevice(String device) {
      this.device = device;
   }

   public String getTemplateName() {
      return this.templateName;
   }

   public void setTemplate(String template) {
      this.templateName = template;
   }

   public Integer getIndex() {
      return index;
   }

   public void setIndex(Integer index) {
      this.index = index;
   }

   @Override
   public Result handleCommand(Command command, Object caller) throws QException {
      // EVENT-type handlers refuse commands with E1205, naming the concrete class and the command.
      if (this.handlerType.equals(HandlerType.EVENT)) {
         throw new QException(QExceptionCode.E1205, new String[] {this.getClass().toString(), command.getCommand()});
      }

      if (HandlerUtil.isScript(handlerDefinitionJpa)) {
         return handleScript(command, caller, true);
      } else {
         return handleJVMClass(command, caller, true);
      }
   }

   @Override
   public void handleEvent(Event event, Object caller) throws QException {
      // COMMAND-type handlers refuse events with E1207; any other handler type is accepted.
      if (this.handlerType.equals(HandlerType.COMMAND)) {
         throw new QException(QExceptionCode.E1207, new String[] {this.getClass().toString(), event.getEventName()});
      }

      if (HandlerUtil.isScript(handlerDefinitionJpa)) {
         handleScript(event, caller, false);
      } else {
         handleJVMClass(event, caller, false);
      }
   }

   /**
    * Returns null for events; for commands a null script result becomes QPResult(true,
    * SERIALIZED_JAVA), a Result passes through, and any other value is wrapped as UNDEFINED.
    */
   private Result handleScript(Object subject, Object caller, boolean isCommand) throws QException {
      long start = System.currentTimeMillis();

      initScriptEngine();

      try {
         Serializable scriptResult = null;
         if (engine instanceof Compilable) {
            scriptResult = handleCompilableScript(subject, caller, isCommand, engine);
         } else {
            scriptResult = handleNonCompilableScript(subject, caller, isCommand, engine);
         }

         if (isCommand == false) {
            return null;
         } else if (scriptResult == null) {
            if (log.isDebugEnabled()) {
               log.debug("Command [{}] script returned null result", ((Command) subject).getCommand());
            }
            return new QPResult(true, ResultType.SERIALIZED_JAVA);
         } else if (scriptResult instanceof Result) {
            return (Result) scriptResult;
         } else {
            return new QPResult(scriptResult, ResultType.UNDEFINED);
         }
      } catch (Exception e) {
         String message = e.getMessage();
         // The script's error text names QException: parseQException may throw a rebuilt
         // exception, otherwise a detailed one may be thrown, and if neither throws the failure is
         // dropped and null returned, e.g. for code 3125.
         if (message != null && message.contains(QException.class.getName())) {
            parseQException(subject, message, isCommand);
            attemptToThrowDetailedScriptException(caller, isCommand, e);
            return null;
         } else {
            // A detailed coded exception is preferred; only when none can be built is the error
            // wrapped in E1220.
            attemptToThrowDetailedScriptException(caller, isCommand, e);
            throw new QException(e, "QPCore", QExceptionCode.E1220, new String[] {e.getMessage()});
         }
      } finally {
         if (log.isDebugEnabled()) {
            log.debug("Executed {} script in {} millis.", subject, (System.currentTimeMillis() - start));
         }
      }
   }

   /**
    * Throws only for a ScriptException whose root cause has a script stack frame and whose caller
    * is a Device or Unit: device command E1253, device event E1252, unit command E1251, unit event
    * E1250. Otherwise it returns and the caller decides.
    */
   private void attemptToThrowDetailedScriptException(Object caller, boolean isCommand, Exception e) throws QException {
      QException qe = null;
      try {
         if (e instanceof ScriptException) {
            StackTraceElement scriptStackTraceElement = getScriptStackTraceElement(e);
            if (scriptStackTraceElement != null) {
               String row = getLineFromScript(implementation, scriptStackTraceElement.getLineNumber());
               String[] exceptionParameters = createDefaultParameterValues(e.getMessage(), scriptStackTraceElement.getLineNumber(), getName(), row);
               if (caller instanceof Device) {
                  addExceptionParameters(exceptionParameters, (Device) caller);
                  if (isCommand) {
                     qe = new QException("QPCore", QExceptionCode.E1253, exceptionParameters);
                  } else {
                     qe = new QException("QPCore", QExceptionCode.E1252, exceptionParameters);
                  }
               } else if (caller instanceof Unit) {
                  addExceptionParameters(exceptionParameters, (Unit) caller);
                  if (isCommand) {
                     qe = new QException("QPCore", QExceptionCode.E1251, exceptionParameters);
                  } else {
                     qe = new QException("QPCore", QExceptionCode.E1250, exceptionParameters);
                  }
               }
            }
         }
      } catch (Exception innerException) {
         if (log.isDebugEnabled()) {
            log.debug("Exception when attempting to parse script exception: ", QException.getQPStackTrace(innerException));
         }
      }
      if (qe != null) {
         throw qe;
      }
   }

   /**
    * Fills slot 0 with the unit's template when present, slot 4 with the caller name, 5 with the
    * device id, 6 with the branch id; a device under unit "U1" named "printer" is shown as
    * "U1:printer".
    */
   private void addExceptionParameters(String[] parameters, Device device) {
      String name = device.getName();
      if (device.getUnit() != null) {
         Unit unit = device.getUnit();
         if (unit.getTemplate() != null) {
            parameters[0] = unit.getTemplate();
         }
         name = unit.getUnitId() + ":" + name;
      }
      parameters[4] = name;
      parameters[5] = "" + device.getId();
      parameters[6] = "" + device.getBranchId();
   }

   private void addExceptionParameters(String[] parameters, Unit unit) {
      // Unlike the device variant, slot 0 is overwritten even when the template is null.
      parameters[0] = unit.getTemplate();
      parameters[4] = unit.getUnitId();
      parameters[5] = "" + unit.getId();
      parameters[6] = "" + unit.getBranchId();
   }

   /**
    * Eight slots: 0 template, 1 handler name, 2 script line text, 3 line number, 4 caller name, 5
    * caller id, 6 branch id, 7 message; slots the caller variant does not fill stay "UNKNOWN".
    */
   private String[] createDefaultParameterValues(String message, int lineNumber, String eventCommandName, String scriptRow) {
      String[] parameters = new String[8];

      for (int i = 0; i < 8; i++) {
         parameters[i] = "UNKNOWN";
      }

      // Set data that is the same regardless of unit or device.
      parameters[1] = eventCommandName;
      parameters[2] = scriptRow;
      parameters[3] = "" + lineNumber;
      parameters[7] = message;
      return parameters;
   }

   private String getLineFromScript(String implementation, int lineNumber) {
      if (implementation != null && lineNumber > 0) {
         String[] lines = implementation.split("\\r?\\n");
         if (lines != null && lines.length >= lineNumber) {
            return StringUtils.trim(lines[lineNumber - 1]);
         }
      }
      return "UNKNOWN CODE";
   }

   /**
    * Takes the first frame of the root cause whose class name starts with "Script"; none found
    * yields null and no detailed exception.
    */
   private StackTraceElement getScriptStackTraceElement(Exception e) {
      if (e == null) {
         return null;
      }
      Throwable cause = getRootCause(e);
      if (cause != null) {
         StackTraceElement[] stackTrace = cause.getStackTrace();
         if (stackTrace != null) {
            for (StackTraceElement element : stackTrace) {
               if (element.getClassName() != null && element.getClassName().startsWith("Script")) {
                  return element;
               }
            }
         }
      }
      return null;
   }

   /**
    * Starts from e's cause, so an exception with no cause gives null; the chain e→a→b→c returns c,
    * and the walk stops after ten steps so a cyclic cause chain cannot loop forever.
    */
   private Throwable getRootCause(Exception e) {
      Throwable cause = e.getCause();
      int maxIterations = 10;
      int i = 0;
      while (i < maxIterations && cause != null && cause.getCause() != null) {
         cause = cause.getCause();
         i++;
      }
      return cause;
   }

   private void parseQException(Object subject, String message, boolean isCommand) throws QException {
      // Rebuilds a QException from the script error text. Example: a message ending in
      // "com.raltarel.qp.exception.QException: 3125: lost" skips the class name and the colon after
      // it, trims to "3125: lost" and splits into ["3125", " lost"].
      int index = message.lastIndexOf(QException.class.getName());
      index += QException.class.getName().length() + 1;
      String exceptionPart = message.substring(index).trim();
      String[] codeMessage = exceptionPart.split(":");
      if (codeMessage.length > 0) {
         Integer errorCode = null;
         try {
            errorCode = Integer.parseInt(codeMessage[0].trim());
         } catch (NumberFormatException nfe) {
            // Not an int then.
         }
         // Codes 1250-1253 carry the unit or device details already; nothing more to throw here.
         if (errorCode != null
               && (errorCode.intValue() == 1250 || errorCode.intValue() == 1251 || errorCode.intValue() == 1252 || errorCode.intValue() == 1253)) {
            return;
         }
      }

      // Exactly one colon: 3125 and 3666 are only logged and the method returns; any other code is
      // rethrown with the text after the colon as its message.
      if (codeMessage.length == 2) {
         Integer errorCode = Integer.parseInt(codeMessage[0].trim());

         switch (errorCode) {

         case 3125:
            log.debug("Could not handle {} [{}] due to lost connection to device. Perfectly normal. Nothing to worry about", (isCommand ? "command" : "event"), subject);
            break;
         case 3666:
            log.debug("Could not handle {} [{}] due to a RESET. Perfectly normal. Nothing to worry about", (isCommand ? "command" : "event"), subject);
            break;
         default:
            throw new QException(errorCode, codeMessage[1]);
         }
      }

      // Example: "8048: x: 12:7" splits into ["8048", " x", " 12", "7"]; parts from index 2 are
      // rejoined with colons and the trailing colon dropped, giving " 12:7" for code E8048, while
      // part 1 is not used. Enum valueOf throws IllegalArgumentException when no constant "E" +
      // code exists.
      if (codeMessage.length > 2) {
         // Maybe a QException with arguments (the arguments may contain colons), join them into parameter 0
         StringBuilder sb = new StringBuilder();
         for (int i = 2; i < codeMessage.length; i++) {
            sb.append(codeMessage[i]);
            sb.append(":");
         }
         throw new QException(QExceptionCode.valueOf("E" + codeMessage[0]), new String[] {sb.deleteCharAt(sb.length() - 1).toString()});
      }
   }

   /**
    * engine.put writes into the engine's own scope, so values stay on the engine between calls and
    * are overwritten on the next one.
    */
   private Serializable handleNonCompilableScript(Object subject, Object caller, boolean isCommand, ScriptEngine engine) throws Exception {
      if (isCommand) {
         engine.put("command", subject);
      } else {
         engine.put("event", subject);
      }
      engine.put(getCallerScriptVariableName(), caller);
      try {
         engine.eval(implementation);
      } catch (ScriptException se) {
         if (log.isDebugEnabled()) {
            log.debug(getScriptErrorMessage(se, subject, caller), se);
         }
         throw se;
      }
      if (isCommand) {
         // A non-Serializable result raises ClassCastException, which handleScript catches as a
         // general failure.
         return (Serializable) engine.get("result");
      }
      return null;
   }

   protected Serializable handleCompilableScript(Object subject, Object caller, boolean isCommand, ScriptEngine engine) throws Exception {
      // The compiled script is cached by handler type, handler id, engine and source, and each
      // call gets fresh Bindings, so no variables carry over between runs.
      CompiledScript script = CompiledScriptCache.getCompiledScript(handlerType, handlerId, engine, implementation);
      Bindings bindings = engine.createBindings();
      if (isCommand) {
         bindings.put("command", subject);
      } else {
         bindings.put("event", subject);
      }
      bindings.put(getCallerScriptVariableName(), caller);

      try {
         script.eval(bindings);
      } catch (ScriptException se) {
         if (log.isDebugEnabled()) {
            log.debug(getScriptErrorMessage(se, subject, caller), se);
         }
         throw se;
      }
      if (isCommand) {
         return (Serializable) bindings.get("result");

      }
      return null;
   }

   /**
    * Produces e.g. "Script failed for command X with parameters {...} for unit [U1] : msg"; a
    * device's unit id comes from its unit, or else from CommonUtil's split of the device id.
    */
   protected String getScriptErrorMessage(ScriptException scriptException, Object subject, Object caller) {
      StringBuilder message = new StringBuilder("Script failed for ");
      Map parameters = Collections.emptyMap();
      if (subject instanceof Command) {
         Command command = (Command) subject;
         parameters = command.getParameters();
         message.append("command ").append(command.getCommand());

      } else if (subject instanceof Event) {
         Event event = (Event) subject;
         parameters = event.getParameters();
         message.append("event ").append(event.getEventName());
      }
      message.append(" with parameters ").append(parameters);
      if (caller != null) {
         if (caller instanceof Unit) {
            Unit unit = (Unit) caller;
            message.append(" for unit [").append(unit.getUnitId() != null ? unit.getUnitId() : unit.getId()).append("]");
         } else if (caller instanceof Device) {
            Device device = (Device) caller;
            message.append(" for device [").append(device.getUnit() != null && device.getUnit().getUnitId() != null ? device.getUnit().getUnitId() : CommonUtil.getUnitIdFromDeviceId(device.getId())).append(":")
                  .append(device.getName()).append("]");
         }
      }
      message.append(" : ").append(scriptException.getMessage());

      return message.toString();
   }

   private void initScriptEngine() throws QException {
      // Loads the definition's source, id and engine once; if no engine exists for the
      // implementation type, E1080 is thrown and the lookup is retried on the next call because
      // engine stays null.
      if (engine == null || implementation == null) {
         implementation = handlerDefinitionJpa.getImplementation();
         handlerId = handlerDefinitionJpa.getId();
         engine = HandlerUtil.getScriptEngine(handlerDefinitionJpa.getHandlerImplementationType());
      }
      if (engine == null) {
         throw new QException(QExceptionCode.E1080, new String[] {handlerDefinitionJpa.getHandlerImplementationType().name()});
      }
   }

   /**
    * Command and event delegates are created separately on first use and cached for later calls.
    */
   private Result handleJVMClass(Object subject, Object caller, boolean isCommand) throws QException {
      if (isCommand) {
         if (commandHandler == null) {
            commandHandler = HandlerUtil.getCommandHandler(getHandlerDefinitionJpa());
         }
         return commandHandler.handleCommand((Command) subject, caller);
      }
      if (eventHandler == null) {
         eventHandler = HandlerUtil.getEventHandler(getHandlerDefinitionJpa());
      }
      eventHandler.handleEvent((Event) subject, caller);
      return null;
   }

   /**
    * Transient runtime state rebuilt for each loaded instance and never stored in the database.
    */
   @Transient
   private ScriptEngine engine = null;
   @Transient
   private String implementation = null;
   @Transient
   private Integer handlerId;

   @Transient
   private EventHandler eventHandler = null;
   @Transient
   private CommandHandler commandHandler = null;
   @Transient
   protected String callerScriptVariableName = "caller";
}
