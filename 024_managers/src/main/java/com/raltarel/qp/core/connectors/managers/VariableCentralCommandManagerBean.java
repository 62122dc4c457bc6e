/*
 * Dispatches global variable commands by their command string to the injected service manager. It
 * turns JSON parameters into GlobalVariable objects and turns results back into JSON text wrapped
 * in a QPResult.
 */
package com.raltarel.qp.core.connectors.managers;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.command.ResultType;
import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class VariableCentralCommandManagerBean implements VariableCentralCommandManager {

    @EJB
    VariableCentralServiceManager variableCentralServiceManager;

    @Override
    public Result handleCommand(Command cmd, Object caller) throws QException {
        String globalvariableName;
        GlobalVariable globalVariable;
        // The match is exact and case-sensitive. The globalVariable parameter carries a JSON
        // object for SET but a bare name for GET and DELETE.
        switch (cmd.getCommand()) {
            case "SET":
                globalVariable = JsonUtil.convert(cmd.getParameter("globalVariable"), GlobalVariable.class);
                variableCentralServiceManager.setGlobalVariable(globalVariable);
                // SET and DELETE reply with an empty result string, since the service calls behind
                // them return nothing.
                return new QPResult("");
            case "GET":
                globalvariableName = (String) cmd.getParameter("globalVariable");
                globalVariable = variableCentralServiceManager.getGlobalVariable(globalvariableName);
                return new QPResult(JsonUtil.convert(globalVariable));
            case "GETLIST":
                List<GlobalVariable> gbList = variableCentralServiceManager.getGlobalVariables();
                // Only the list reply is tagged with ResultType.JSON; the single GET reply is also
                // JSON text but carries no type.
                return new QPResult(JsonUtil.convert(gbList), ResultType.JSON);
            case "DELETE":
                String name = (String) cmd.getParameter("globalVariable");
                variableCentralServiceManager.deleteGlobalVariable(name);
                return new QPResult("");
            default:
                throw new QException(QExceptionCode.E1210, new String[]{"Unknown command, only SET, GET, GETLIST and DELETE are supported."});
        }
    }

}
