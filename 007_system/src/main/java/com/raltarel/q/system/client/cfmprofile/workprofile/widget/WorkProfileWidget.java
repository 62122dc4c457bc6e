/*
 * Builds one row of the work profile list from a profile. Clicking the name tells the listener
 * which profile was chosen and where its name sits on the page. Clicking the delete icon flags the
 * profile as deleted: a stored profile only after the presenter's usage check, which gets the
 * deletion as its callback, and an unsaved one at once. The queue labels are read once, when the
 * widget is built.
 */
package com.raltarel.q.system.client.cfmprofile.workprofile.widget;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.web.bindery.event.shared.EventBus;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.client.cfmprofile.workprofile.WorkProfilePresenter;
import com.raltarel.q.system.shared.domain.cfm.QueueUI;
import com.raltarel.q.system.shared.domain.cfm.WorkProfileUI;
import com.raltarel.qp.common.client.GlobalClientBundle;
import com.raltarel.qp.common.client.delete.ResponseCallback;

/**
 * One work profile in the list: its name, which opens it for editing, the queues of its default
 * rule, and a delete icon. A stored profile is deleted only when nothing uses it.
 */
public class WorkProfileWidget extends Composite {

    public interface Listener {
        /**
         * left and top are the absolute page coordinates of the name anchor at the moment of the
         * click.
         */
        void onSelect(WorkProfileUI workProfile, int left, int top);
    }

    public WorkProfileWidget(QLanguage language, final WorkProfileUI workProfile, final Listener listener, EventBus eventBus,
            final WorkProfilePresenter presenter) {
        FlowPanel panel = new FlowPanel();
        panel.setStyleName("workprofile");
        final Anchor nameAnchor = new Anchor(workProfile.getName());
        nameAnchor.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                listener.onSelect(workProfile, nameAnchor.getAbsoluteLeft(), nameAnchor.getAbsoluteTop());
            }
        });
        panel.add(nameAnchor);
        // The labels are a snapshot of the default rule's queues when the widget is built.
        for (QueueUI queue : workProfile.getDefaultRule().getQueues()) {
            panel.add(new Label(queue.getName()));
        }
        Image deleteImage = new Image(GlobalClientBundle.INSTANCE.deleteUp());
        deleteImage.setTitle(language.get("label.delete"));
        deleteImage.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Both branches share this callback, so a stored profile and an unsaved one end
                // the same way: the profile is only flagged deleted, not removed from any list
                // here, and then the presenter is called.
                ResponseCallback delete = new ResponseCallback() {
                    @Override
                    public void onResponse() {
                        workProfile.setDeleted(true);
                        presenter.addWorkProfile(null);
                    }
                };
                // Only a profile with an id goes through the presenter's check, which receives the
                // deletion as its callback; a profile without an id is flagged at once.
                if (workProfile.getId() != null) {
                    presenter.checkIfWorkProfileIsUsed(workProfile.getId(), workProfile.getName(), delete);
                } else {
                    delete.onResponse();
                }
            }
        });
        panel.add(deleteImage);
        initWidget(panel);
    }
}
