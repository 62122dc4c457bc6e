/*
 * Pairs a Serializable payload with a ResultType tag so that both travel together as one JAXB root
 * element or Java-serialized object. The no-argument constructor leaves both fields null for
 * setter-based filling, and the two-argument one sets both at once.
 */
package com.raltarel.qp.api.connectors.dto;

import com.raltarel.qp.api.command.ResultType;
import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Result implements Serializable {

    private static final long serialVersionUID = 1L;

    private Serializable result;
    private ResultType resultType;

    public Result() {
    }

    public Result(Serializable result, ResultType resultType) {
        this.result = result;
        this.resultType = resultType;
    }

    public Serializable getResult() {
        return result;
    }

    public void setResult(Serializable result) {
        this.result = result;
    }

    public ResultType getResultType() {
        return resultType;
    }

    public void setResultType(ResultType resultType) {
        this.resultType = resultType;
    }
}
