/*
 * A stateless bean that turns incoming events into FaultJpa rows and saves them through the
 * injected FaultDao. Both event handlers copy the same parameters from the event. They differ only
 * in how a failure reaches the caller: handleEvent logs it and returns normally, while
 * handleFaultManagerEvent returns false. Commands are not supported and always raise a QException.
 */
package com.raltarel.qp.core.domain.fm;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.core.fm.FaultEvent;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import javax.annotation.security.PermitAll;
import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@PermitAll
public class CentralFaultManagerBean implements CentralFaultManager
{
    @EJB
    private FaultDao faultDao;

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    public void handleEvent(Event event) throws QException
    {
        log.debug("Event received to central fault manager: " + event.getEventName());
        // Any exception is logged and swallowed, so a save error never reaches the caller as a
        // QException. This includes a ClassCastException when "severity" or "branchId" is not an
        // Integer, or a parameter that should be text is not a String.
        try
        {
            FaultJpa fault = new FaultJpa();
            fault.setEventTitle(event.getEventName());
            fault.setSeverityLevel((Integer) event.getParameter("severity"));
            fault.setEventData((String) event.getParameter("eventData"));
            fault.setBranchId((Integer) event.getParameter("branchId"));
            fault.setUnitId(event.getUnitId());
            fault.setEventTime((String) event.getParameter("eventTime"));
            fault.setBranchEventTime((String) event.getParameter("branchEventTime"));
            // The entity's fields come only from the event; nothing is read back before the save.
            faultDao.create(fault);
        }
        catch (Exception e)
        {
            log.error("Could not save fault: " + event.getEventName()  + ". Error message : " + e.getMessage());
        }
    }

    @Override
    public Boolean handleFaultManagerEvent(FaultEvent event)
    {
        // Returns true only after faultDao.create completes without throwing; any exception during
        // mapping or saving is logged and turned into false.
        try
        {
            FaultJpa fault = new FaultJpa();
            fault.setEventTitle(event.getEventName());
            fault.setSeverityLevel((Integer) event.getParameter("severity"));
            fault.setEventData((String) event.getParameter("eventData"));
            fault.setBranchId((Integer) event.getParameter("branchId"));
            fault.setUnitId(event.getUnitId());
            fault.setEventTime((String) event.getParameter("eventTime"));
            fault.setBranchEventTime((String) event.getParameter("branchEventTime"));
            faultDao.create(fault);
            return true;
        }
        catch (Exception e)
        {
            log.error("Could not save fault: " + event.getEventName()  + ". Error message : " + e.getMessage());
            return false;
        }

    }

    /**
     * Replaces the container-injected DAO, so the bean can be wired by hand.
     */
    public void setFaultDao(FaultDao faultDao)
    {
        this.faultDao = faultDao;
    }

    /**
     * Every command is rejected with code E1210, using the command's string form as the message
     * argument.
     */
    public Result handleCommand(Command command) throws QException
    {
        throw new QException(QExceptionCode.E1210, new String[]{command.toString()});
    }

}
