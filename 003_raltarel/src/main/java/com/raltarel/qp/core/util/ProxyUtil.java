package com.raltarel.qp.core.util;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.core.aaa.ProxyOriginUtil;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.Serializable;

import javax.ejb.EJB;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

/**
 * This util class provides common functionality for REST proxies.
 * All functionality of REST proxies are supposed to be placed here.
 *
 */
public abstract class ProxyUtil {


   /**
    * These fields are filled by container and JAX-RS injection, so subclasses only work as
    * resources the container manages.
    */
   @EJB
   ProxyHelper proxyHelper;

   @Context
   protected Request request;

   @Context
   protected UriInfo uriInfo;

   @Context
   protected HttpHeaders headers;
   
   private ProxyOriginUtil proxyOriginUtil = new ProxyOriginUtil();
   
   /**
    * Forwards the request without a payload. The HTTP method for the incoming
    * rest request will be used as the REST method (GET, POST, PUT or DELETE)
    * for the forwarded request.
    * 
    * @param branchId the Branch Id to forward to.
    * @return the Result return by the Queue Engine.
    * @throws QException
    */
   protected Serializable processRequest(Integer branchId) throws QException {
      return processRequest(branchId, null);
   }

   /**
    * If a forward of a request requires a payload object, the payload can be
    * provided using this method. The HTTP method for the incoming rest request
    * will be used as the REST method (GET, POST, PUT or DELETE) for the
    * forwarded request.
    * 
    * A proxy that handles more advanced requests, e.g. a mix of HTTP 
    * methods and other parameters should override this method.
    * 
    * @param branchId the branch to forward to.
    * @param payload The payload that should be added to the forwarded request.
    * @return the Result from the request
    * @throws QException
    */
   protected Serializable processRequest(Integer branchId, Serializable payload)
         throws QException {
      // The method name is compared without regard to case. Only GET, POST, PUT and DELETE are
      // forwarded; anything else, such as HEAD or OPTIONS, fails with E3420.
      if ("GET".equalsIgnoreCase(request.getMethod())) {
         // GET and DELETE ignore any payload.
         return forwardGet(branchId);
      }
      if ("POST".equalsIgnoreCase(request.getMethod())) {
         return forwardPost(branchId, payload);
      }
      if ("PUT".equalsIgnoreCase(request.getMethod())) {
         return forwardPut(branchId, payload);
      }
      if ("DELETE".equalsIgnoreCase(request.getMethod())) {
         return forwardDelete(branchId);
      } else {
         throw new QException(QExceptionCode.E3420, new String[]{request.getMethod()});
      }
   }

   
   /**
    * Forwards a GET request to a qengine handling a branch.
    * 
    * @param branchId The branch to forward to.
    * @return the Result from the request
    * @throws QException
    */
   private Serializable forwardGet(Integer branchId) throws QException {
      BranchJpa branch = proxyHelper.getBranch(branchId);
      // GET carries neither a media type nor a payload.
      final Command cmd = CommandFactory.createRESTProxyCommand(getPath(branch), request.getMethod(), null, null);
      String queueEngineId = proxyHelper.getQueueEngineId(branch);
      return forwardToProxy(cmd, queueEngineId);
   }

   /**
    * Forwards a POST request to a qengine handling a branch.
    * 
    * @param branchId The branch to forward to.
    * @param payload request payload
    * @return the Result from the request
    * @throws QException
    */
   private Serializable forwardPost(Integer branchId, Serializable payload)
         throws QException {
      BranchJpa branch = proxyHelper.getBranch(branchId);
      // POST and PUT pass on the incoming content type together with the payload.
      final Command cmd = CommandFactory.createRESTProxyCommand(getPath(branch), request.getMethod(), headers.getMediaType(), payload);
      String queueEngineId = proxyHelper.getQueueEngineId(branch);
      return forwardToProxy(cmd, queueEngineId);
   }

   /**
    * Forwards a PUT request to a qengine handling a branch.
    * 
    * @param branchId The branch to forward to.
    * @param payload request payload
    * @return the Result from the request
    * @throws QException
    */
   private Serializable forwardPut(Integer branchId, Serializable payload)
         throws QException {
      BranchJpa branch = proxyHelper.getBranch(branchId);
      final Command cmd = CommandFactory.createRESTProxyCommand(getPath(branch), request.getMethod(), headers.getMediaType(), payload);
      String queueEngineId = proxyHelper.getQueueEngineId(branch);
      return forwardToProxy(cmd, queueEngineId);
   }


   /**
    * Forwards a DELETE request to a qengine handling a branch.
    * 
    * @param branchId The branch to forward to.
    * @return the Result from the request
    * @throws QException
    */
   private Serializable forwardDelete(Integer branchId) throws QException {
      BranchJpa branch = proxyHelper.getBranch(branchId);
      final Command cmd = CommandFactory.createRESTProxyCommand(getPath(branch), request.getMethod(), null, null);
      String queueEngineId = proxyHelper.getQueueEngineId(branch);
      return forwardToProxy(cmd, queueEngineId);
   }

   private String getPath(BranchJpa branch) throws QException {
      // Throws E3444 when the agent has no version, so every forward needs a known version.
      String jiqlVersion = proxyHelper.getQueueEngineVersion(branch);

      // Agents reporting a "2.4" version get the bare path; all others also get the query string.
      if (isAgentOlderThenR6(jiqlVersion)) {
         return getPathWithoutQueryParameters();
      }

      return getPathIncludingQueryParams();

   }

   private String getPathWithoutQueryParameters() {
      return uriInfo.getPath();
   }

   /**
    * Only the first three characters count: "2.4.1" and "2.40" give true, while "2.5.0" and "2"
    * (too short) give false.
    */
   protected boolean isAgentOlderThenR6(String jiqlVersion) {
      return (jiqlVersion != null && jiqlVersion.length() >= 3 && "2.4"
            .matches(jiqlVersion.substring(0, 3)));
   }

   private String getPathIncludingQueryParams() {
      String path = uriInfo.getPath();
      String requestUri = uriInfo.getRequestUri().toString();
      // The query part is everything after the first place the path appears in the full request
      // URI. A path "branches/1/queues" and a URI ending ".../branches/1/queues?state=open" give
      // "branches/1/queues?state=open".
      int startPosQueryParam = requestUri.indexOf(path) + path.length();
      String queryParamStr = requestUri.substring(startPosQueryParam);
      return path + queryParamStr;
   }
   
   /**
    * Forwards a command to a Qengine.
    * @param cmd the command
    * @param queueEnginelId ID of the target Queue Engine
    * @return the response payload.
    * @throws QException if something goes bad.
    */
   protected Serializable forwardToProxy(Command cmd, String queueEnginelId) throws QException {
      // Proxy user data has to be on the command before it is sent.
      proxyOriginUtil.attachProxyUserDataToCommand(cmd);
      return proxyHelper.send(cmd, queueEnginelId).getResult();
   }

}
