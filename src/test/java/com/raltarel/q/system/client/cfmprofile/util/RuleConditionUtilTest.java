/*
 * Checks that renaming a queue inside a rule condition's comma-separated queue list replaces only
 * that entry and keeps the list in a form the queue checkbox still recognises. Renaming B to C in
 * "A, B, D" gives "A, C, D", and the checkbox for a queue named C then reads as selected.
 */
package com.raltarel.q.system.client.cfmprofile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.raltarel.q.system.shared.domain.cfm.QueueUI;
import com.raltarel.q.system.shared.domain.cfm.rules.RuleConditionUI;

public class RuleConditionUtilTest {

    @Test
    public void renamingAQueueKeepsEveryQueueOfTheConditionSelected() {
        RuleConditionUI condition = new RuleConditionUI();
        condition.getValues().put("queues", "A, B, D");
        RuleConditionUtil.updateQueueNameInConditionValues("Waiting in ${queues:Queues}", condition, "B", "C");
        assertEquals("A, C, D", condition.getValues().get("queues"));
        QueueUI queue = new QueueUI();
        queue.setName("C");
        assertTrue(RuleConditionQueuesValueWidgetUtil.getCheckboxValue(queue, condition.getValues().get("queues")));
    }
}
