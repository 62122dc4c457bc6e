/*
 * Checks ResultUtil's size rule for string results. A string longer than STRING_MESSAGE_MAX_SIZE
 * goes out as STRING_ZIP, and processIncomingResult restores the same STRING from it. A string of
 * exactly the limit goes out untouched.
 */
package com.raltarel.qp.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.command.ResultType;
import com.raltarel.qp.core.common.QPResult;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

public class ResultUtilTest {

	@Test
	public void longStringIsSentZippedAndRestored() throws Exception {
		// 300 repeats of a six-character text make 1800 characters, which the test expects to
		// exceed the limit; the non-ASCII letter also checks that the text survives compression.
		String text = StringUtils.repeat("Kö 12;", 300);
		Result outgoing = ResultUtil.processOutgoingResult(new QPResult(text, ResultType.STRING));
		assertEquals(ResultType.STRING_ZIP, outgoing.getResultType());

		Result incoming = ResultUtil.processIncomingResult(outgoing);
		assertEquals(ResultType.STRING, incoming.getResultType());
		assertEquals(text, incoming.getResult());
	}

	@Test
	public void stringUpToTheLimitIsSentAsItIs() throws Exception {
		Result result = new QPResult(StringUtils.repeat("x", ResultUtil.STRING_MESSAGE_MAX_SIZE), ResultType.STRING);
		// assertSame shows that at the limit the very same object is returned, not a rebuilt
		// result.
		assertSame(result, ResultUtil.processOutgoingResult(result));
	}
}
