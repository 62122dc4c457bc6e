/*
 * SplicerPojo, filled from a JSON text, replaces each {{name}} with the matching field, numbers
 * included. A blank or absent field takes the text after ||, and a placeholder with neither a
 * field nor a backup becomes empty.
 */
package com.raltarel.qp.notification.integration.sms.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SplicerPojoTest {

	@Test
	public void fillsFieldsFromTheEventJson() {
		Splicer splicer = new SplicerPojo();
		splicer.setSourceText("{\"firstName\":\"Ann\",\"ticket\":\"A12\",\"queueId\":7}");
		assertEquals("Hi Ann, ticket A12 is in queue 7.",
				splicer.replaceAll("Hi {{firstName}}, ticket {{ticket}} is in queue {{queueId}}."));
	}

	@Test
	public void blankOrMissingFieldTakesItsBackupText() {
		Splicer splicer = new SplicerPojo();
		// A branch name that is only a space counts as blank, so its backup text is used.
		splicer.setSourceText("{\"branchName\":\" \"}");
		assertEquals("Welcome to our branch, dear customer!",
				splicer.replaceAll("Welcome to {{branchName||our branch}}, {{lastName||dear customer}}{{missing}}!"));
	}
}
