/*
 * Local EJB contract for vertical messages: saving under a unique name, deleting by id, saving one
 * together with its surface content, and finding those that use a given image.
 */
package com.raltarel.qp.surfaceexplorer.manager;

import com.raltarel.qp.core.domain.vm.VerticalMessage;
import com.raltarel.qp.core.domain.vm.VerticalMessageDataHolder;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface VerticalMessageService {

    public VerticalMessage save(VerticalMessage verticalMessage) throws QException;

    public void deleteVerticalMessage(Integer currentVerticalMessageId) throws QException;

    public VerticalMessage saveVerticalMessageApplicationContent(VerticalMessage verticalMessage, List<VerticalMessageDataHolder> contentHolders) throws QException;

    public List<VerticalMessage> getVerticalMessagesWithImage(String imagename) throws QException;
}
