/*
 * Label that shows a queue's name and keeps the queue object, so the queue can be read back from
 * the widget.
 */
package com.raltarel.q.system.client.cfmprofile.rule.widget;

import com.google.gwt.user.client.ui.Label;
import com.raltarel.q.system.shared.domain.cfm.QueueUI;

public class QueueLabel extends Label {

    private QueueUI queue;

    public QueueLabel(QueueUI queue){
        super();
        this.queue = queue;
        this.setText(queue.getName());
    }

    public QueueUI getQueue(){
        return queue;
    }

}
