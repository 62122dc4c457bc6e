package com.raltarel.qp.core.common;

import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.command.ResultType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Base64;

/**
 * The result of a command. A result of type SERIALIZED_JAVA built from the bytes of Java
 * serialization is read back with getSerializedResult.
 */
public class QPResult implements Result {

    private static final long serialVersionUID = 1L;

    private Serializable result;

    private ResultType resultType = ResultType.UNDEFINED;

    public QPResult() {
    }

    public QPResult(Serializable result) {
        this.result = result;
    }

    public QPResult(Serializable result, ResultType resultType) {
        this.resultType = resultType;
        this.result = result;
    }

    @Override
    public Serializable getResult() {
        return result;
    }

    public void setResult(Serializable result) {
        this.result = result;
    }

    @Override
    public ResultType getResultType() {
        return resultType;
    }

    public void setResultType(ResultType resultType) {
        this.resultType = resultType;
    }

    /**
     * The value of a SERIALIZED_JAVA result. The bytes may arrive as a byte array or, through the
     * JSON encoding, as Base64 text. Only classes of the java and com.raltarel packages are read;
     * any other class fails with InvalidClassException.
     */
    public static Serializable getSerializedResult(Result result) throws IOException, ClassNotFoundException {
        Serializable value = result.getResult();
        if (value == null) {
            return null;
        }
        byte[] bytes = value instanceof byte[] ? (byte[]) value : Base64.getDecoder().decode(value.toString());
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.**;com.raltarel.**;!*"));
            return (Serializable) in.readObject();
        }
    }

    @Override
    public String toString() {
        return "QPResult{ \"type\":\"" + resultType + "\", \"result\":" + result + " }";
    }
}
