/*
 * Handles CFM-type commands that arrive through the command handler interface. It picks an action
 * by command name and reads the inputs from named command parameters. Each action calls the queue,
 * visit or entry point transformer, or the visit branch semaphore, and wraps the outcome in a
 * QPResult: JSON for lookups and the string OK for changes. While an action runs, a Shiro thread
 * state built from the proxied call is in force. It is restored afterwards even when the action
 * throws.
 */
package com.raltarel.qp.jiql.core.connectors.transformers;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.command.ResultType;
import com.raltarel.qp.api.connectors.dto.EntryPoint;
import com.raltarel.qp.api.connectors.dto.InternalServiceWaitInfo;
import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.api.connectors.dto.VisitStatus;
import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.core.aaa.ProxyOriginUtil;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.connectors.transformers.EntryPointServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.QueueServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.VisitServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.cfm.semaphore.VisitBranchSemaphore;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.shiro.util.ThreadState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CfmTransformerCommandManagerBean implements CommandHandler
{
    private static final Logger log = LoggerFactory.getLogger(CfmTransformerCommandManagerBean.class);

    private QueueServiceTransformer queueServiceTransformer;
    private VisitServiceTransformer visitServiceTransformer;
    private EntryPointServiceTransformer entryPointServiceTransformer;
    private VisitBranchSemaphore visitBranchSemaphore;
    /**
     * Built in the constructor rather than injected like the other collaborators.
     */
    private ProxyOriginUtil proxyOriginUtil;

    public CfmTransformerCommandManagerBean()
    {
        this.proxyOriginUtil = new ProxyOriginUtil();

    }

    public void setQueueServiceTransformer(QueueServiceTransformer queueServiceTransformer)
    {
        this.queueServiceTransformer = queueServiceTransformer;
    }

	public void setVisitServiceTransformer(VisitServiceTransformer visitServiceTransformer) 
	{
		this.visitServiceTransformer = visitServiceTransformer;
	}    

	public void setEntryPointServiceTransformer(EntryPointServiceTransformer entryPointServiceTransformer) 
	{
		this.entryPointServiceTransformer = entryPointServiceTransformer;
	}	
	
	@Autowired
	public void setVisitBranchSemaphore(VisitBranchSemaphore visitBranchSemaphore) 
	{
		this.visitBranchSemaphore = visitBranchSemaphore;
	}
    
    /**
     * Returns null for any command type other than CFM.
     */
    @Override
    public Result handleCommand(Command command, Object caller) throws QException
    {
        Result result = null;
        switch (command.getCommandType())
        {
            case CFM:
                result = handleCfmCommand(command);
                break;
        }
        return result;
    }

    private Result handleCfmCommand(Command command) throws QException
    {
        // Created before the try so that the finally block can restore it. A null state means
        // there is nothing to restore.
        ThreadState threadState = proxyOriginUtil.createThreadStateFromProxiedCall(command);
        Result result = null;
        try
        {
            // An unknown command name falls through and yields null. Six cases return directly
            // from inside the try, which still runs the finally block, and ADD_GENERIC_VISIT_EVENT
            // alone passes its value through result.
            switch (command.getCommand())
            {
                case "QUEUE_FOR_SERVICE":
                    return handleCmdGetQueueForService(command);
                case "GET_ENTRY_POINTS_ON_QAGENT":
                    return handleCmdGetEntryPointsOnQagent(command);                    
                case "CREATE_VISIT_ON_QAGENT":
                    return handleCmdCreateVisitOnQagent(command);                    
                case "REMOVE_VISIT_ON_QAGENT":
                    return handleCmdRemoveVisitOnQagent(command);                    
                case "GET_VISITS_ON_BRANCH":
                    return handleCmdGetVisitsOnBranch(command);                    
                case "CMD_GET_SERVICES_WITH_QUEUE_INFO_ON_BRANCH":
                    return handleCmdGetServicesWithQueueInfoOnBranch(command);                                        
                case "ADD_GENERIC_VISIT_EVENT":
                    result = handleCmdAddGenericVisitEvent(command);
                    break;
            }
        }
        finally
        {
            if (threadState!=null)
            {
                threadState.restore();
            }
        }
        return result;

    }

    /**
     * Expects branchId as an Integer and visitId as a Long. removeByCustomer is optional and
     * defaults to false. The removal is attributed to the first SW_VISITAPP entry point of the
     * branch, so a branch without one fails with E11000 before anything is removed.
     */
    private Result handleCmdRemoveVisitOnQagent(Command command) throws QException 
    {
		Integer branchId = (Integer) command.getParameter("branchId");
		Long visitId = (Long) command.getParameter("visitId");
		Serializable prmRemoveByCustomer = command.getParameter("removeByCustomer");
		boolean byCustomer = prmRemoveByCustomer != null ? (Boolean)prmRemoveByCustomer : false;
		
		List<EntryPoint> entryPoints = getEntryPoints(branchId, DefaultDeviceType.SW_VISITAPP.name());
		visitBranchSemaphore.removeVisit(branchId, visitId, entryPoints.get(0).getId(), UnitType.ENTRY_POINT, byCustomer);

		return new QPResult("OK", ResultType.STRING);
	}

	@SuppressWarnings("unchecked")
	private Result handleCmdGetVisitsOnBranch(Command command) throws QException 
	{
		Integer branchId = (Integer)command.getParameter("branchId");
		// The map of visit id to status is returned as JSON.
		Map<Long, VisitStatus> visits = visitServiceTransformer.getVisitsOnBranch(branchId);
		String json = JsonUtil.convert(visits);
		return new QPResult(json);
	}

	private Result handleCmdGetServicesWithQueueInfoOnBranch(Command command) throws QException 
	{
		Integer branchId = (Integer)command.getParameter("branchId");
		// The service and queue information for the whole branch is returned as one JSON list.
		List<InternalServiceWaitInfo> serviceWaitingInfos = queueServiceTransformer.getServiceAndQueueInformationForBranch(branchId);
		String json = JsonUtil.convert(serviceWaitingInfos);
		return new QPResult(json);
	}

	@SuppressWarnings("unchecked")
	private Result handleCmdAddGenericVisitEvent(Command command) throws QException 
	{
		Integer branchId = (Integer)command.getParameter("branchId");
		Long visitId = (Long)command.getParameter("visitId");		
		String eventName = (String)command.getParameter("eventName");
		// Must be a map of strings. It is cast without checking and passed on to the semaphore.
		Map<String, String> parameters = (Map<String,String>)command.getParameter("parameters");
		visitBranchSemaphore.addGenericVisitEvent(branchId, visitId, eventName, parameters);
		return new QPResult("OK", ResultType.STRING);
	}

	private Result handleCmdGetEntryPointsOnQagent(Command command) throws QException 
	{
		Integer branchId = (Integer)command.getParameter("branchId");
		String deviceType = (String)command.getParameter("deviceType");
		
		List<EntryPoint> entryPoints = getEntryPoints(branchId, deviceType);		
		String json = JsonUtil.convert(entryPoints);
		return new QPResult(json);
	}

	/**
	 * Throws E11000 when the branch has no entry point of the requested type, so callers can take
	 * the first element without checking the size.
	 */
	private List<EntryPoint> getEntryPoints(Integer branchId, String deviceType) throws QException {
		List<EntryPoint> entryPoints = entryPointServiceTransformer.getEntryPointsByDeviceType(branchId, deviceType);
		
		if (entryPoints.isEmpty())
			throw new QException(QExceptionCode.E11000, new String[] { DefaultDeviceType.SW_VISITAPP.name() });
		return entryPoints;
	}

	/**
	 * Requires branchId, entryPointId, serviceId and sortPolicy. sortPolicy must be the exact name
	 * of a TransferSortPolicy constant, or valueOf throws IllegalArgumentException, and it throws
	 * NullPointerException when the parameter is absent. delay is optional: serviceId 5 with delay
	 * 30 builds VisitParameters holding service 5 and delay 30, while a missing delay leaves it
	 * unset.
	 */
	@SuppressWarnings("unchecked")
	private Result handleCmdCreateVisitOnQagent(Command command) throws QException 
	{
		Integer branchId = (Integer)command.getParameter("branchId");
		Integer entryPointId = (Integer) command.getParameter("entryPointId");
		Integer serviceId = (Integer) command.getParameter("serviceId");
		Map<String,String> visitParameters = (Map<String,String>) command.getParameter("visitParams");
		TransferSortPolicy sortPolicy = 
				TransferSortPolicy.valueOf((String) command.getParameter("sortPolicy"));
		VisitParameters params = new VisitParameters();
		params.addServices(serviceId);
		Integer delay = null;
		if (command.getParameter("delay") != null) {
			delay = (Integer) command.getParameter("delay");
			params.setDelay(delay);
		}
		params.setParameters(visitParameters);
		
		// The semaphore creates the visit, and the created visit is returned as JSON.
		Visit visit = visitBranchSemaphore.createVisit(branchId, entryPointId, params, sortPolicy);
		String json = JsonUtil.convert(visit);
		return new QPResult(json);
	}

	@SuppressWarnings("unchecked")
	private Result handleCmdGetQueueForService(Command command) throws QException 
	{
		Integer branchId = (Integer)command.getParameter("branchId");
		Integer serviceId = (Integer) command.getParameter("serviceId");
		// Forwarded with the branch and service id to the queue transformer, and the queue it
		// returns is sent back as JSON.
		Map<String,String> visitParameters = (Map<String,String>) command.getParameter("visitParams");
		
		TinyQueue queue = queueServiceTransformer.getQueueForService(branchId, serviceId, visitParameters);
		String json = JsonUtil.convert(queue);
		return new QPResult(json);				
	}

}
