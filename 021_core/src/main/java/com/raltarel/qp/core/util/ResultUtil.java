package com.raltarel.qp.core.util;

import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.command.ResultType;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods responsible for transforming an incoming or outgoing {@link Result} object.
 */
public class ResultUtil {
    private static final Logger log = LoggerFactory.getLogger(ResultUtil.class);

    /**
     * Strings longer than this many characters are sent compressed. The limit counts chars, not
     * UTF-8 bytes.
     */
    public static final int STRING_MESSAGE_MAX_SIZE = 1024;

    /**
     * Process an incoming result, decompressing it if required.
     * 
     * @param result
     *            the incoming result
     * @return the same result or a replaced one
     * @throws QException
     */
    public static Result processIncomingResult(final Result result) throws QException {

        if (log.isDebugEnabled()) {
            log.debug("Retrieved a result of type [{}].", result.getResultType());
        }

        // Only STRING_ZIP payloads change. They hold compressed UTF-8 bytes, the inverse of
        // processOutgoingResult, and are turned back into a plain STRING result.
        if (ResultType.STRING_ZIP.equals(result.getResultType())) {

            final byte[] compressed = (byte[]) result.getResult();

            try {

                final byte[] decompressed = ZipUtil.decompress(compressed);

                if (log.isDebugEnabled()) {
                    log.debug("Decompressed incoming result from {} bytes, to {} bytes", compressed.length,
                                    decompressed.length);
                }

                return new QPResult(new String(decompressed, "UTF-8"), ResultType.STRING);
            } catch (Exception e) {
                // Any decompression or decoding failure is wrapped as E3105 with the cause's
                // message.
                throw new QException(e, "QPCore", QExceptionCode.E3105, new String[] {e.getMessage()});
            }
        }

        return result;
    }

    /**
     * Process an outgoing result, compressing it if required.
     * 
     * @param result
     *            the outgoing result
     * @return the same result or a replaced one
     * @throws QException
     */
    public static Result processOutgoingResult(final Result result) throws QException {

        // Non-string payloads, and strings within the limit, are returned unchanged.
        if (result.getResult() instanceof String) {

            final String resultString = (String) result.getResult();

            /*
             * If the string message is larger than STRING_MESSAGE_MAX_SIZE emit a compressed message.
             */
            if (resultString.length() > STRING_MESSAGE_MAX_SIZE) {

                try {

                    // UTF-8 is used on both sides so that processIncomingResult restores the same
                    // text.
                    final byte[] rawConfig = resultString.getBytes("UTF-8");
                    final byte[] compressed = ZipUtil.compress(rawConfig);

                    if (log.isDebugEnabled()) {
                        log.debug("Compressed outgoing result from {} bytes, to {} bytes", rawConfig.length,
                                        compressed.length);
                    }

                    return new QPResult(compressed, ResultType.STRING_ZIP);
                } catch (IOException e) {
                    throw new QException(e, "QPCore", QExceptionCode.E3104, new String[] {e.getMessage()});
                }

            }
        }

        return result;
    }

}
