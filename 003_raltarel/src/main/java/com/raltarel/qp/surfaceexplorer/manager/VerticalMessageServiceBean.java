/*
 * Saves and deletes vertical messages and announces the changes. save rejects a name already held
 * by another message, persists, and marks journey and media agent configuration as updated.
 * deleteVerticalMessage and saveVerticalMessageApplicationContent post DELETE_JOURNEY and
 * UPDATE_JOURNEY events to the internal destination through sendJourneyChangeMessage. The content
 * save reuses save, links each holder to the saved message and stores the holders, all in one
 * transaction.
 */
package com.raltarel.qp.surfaceexplorer.manager;

import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.agent.ConfigurationGroup;
import com.raltarel.qp.core.agent.ConfigurationTimestampManager;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.domain.se.SurfaceApplicationDao;
import com.raltarel.qp.core.domain.vm.VerticalMessage;
import com.raltarel.qp.core.domain.vm.VerticalMessageDao;
import com.raltarel.qp.core.domain.vm.VerticalMessageDataHolder;
import com.raltarel.qp.core.event.jms.MessageDestination;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class VerticalMessageServiceBean implements VerticalMessageService {
  Logger logger = LoggerFactory.getLogger(VerticalMessageServiceBean.class);
  private VerticalMessageDao verticalMessageDao;
  private SurfaceApplicationDao surfaceApplicationDao;
  private MessageSender messageSender;
  private ConfigurationTimestampManager configurationTimestampManager;

  @Override
  public VerticalMessage save(VerticalMessage verticalMessage) throws QException {
    VerticalMessage temp = verticalMessageDao.getVerticalMessageByName(verticalMessage.getName());
    // A match with the same id is the message itself being resaved; a new message with a null id
    // and a taken name fails, since the existing id never equals null.
    if (temp != null && !temp.getId().equals(verticalMessage.getId())) {
      logger.info("Tried to save a vertical message where name already exists.");
      // E2051 carries the class and the clashing name as parameters.
      throw new QException(QExceptionCode.E2051, new String[]{VerticalMessage.class.toString(), verticalMessage.getName()});
    }
    VerticalMessage savedVerticalMessage = verticalMessageDao.save(verticalMessage);
    // Timestamps are bumped only after the save returns without error.
    configurationTimestampManager.agentConfigurationUpdated("0", ConfigurationGroup.JOURNEY);
    configurationTimestampManager.agentConfigurationUpdated("0", ConfigurationGroup.MEDIA);
    return savedVerticalMessage;
  }

  @Override
  public void deleteVerticalMessage(Integer currentVerticalMessageId) throws QException {
    verticalMessageDao.deleteVerticalMessage(currentVerticalMessageId);
    // The event goes out after the delete, so a failing delete sends nothing.
    sendJourneyChangeMessage("DELETE_JOURNEY",  currentVerticalMessageId);
  }
  
  private void sendJourneyChangeMessage(String messageName, Integer journeyId) throws QException {
     QPEvent staffEvent = new QPEvent(messageName,
                  EventType.CUSTOMER_JOURNEY);   
      // Receivers get only the id, under the key journey.
      staffEvent.setParameter("journey", journeyId);
      messageSender.sendObjectMessage(
                      MessageDestination.INTERNAL, staffEvent);
  }

  @Override
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public VerticalMessage saveVerticalMessageApplicationContent(VerticalMessage verticalMessage, List<VerticalMessageDataHolder> contentHolders) throws QException {
    // A direct internal call to save, so the name check and timestamp updates run inside this
    // method's transaction.
    VerticalMessage retVerticalMessage = save(verticalMessage);

    for (VerticalMessageDataHolder holder : contentHolders) {
      // Each holder is linked to the returned message before the bulk save so they reference the
      // persisted entity.
      holder.setVerticalMessage(retVerticalMessage);
    }
    surfaceApplicationDao.saveSurfaceApplicationsContent(contentHolders);
    // Uses the id of the passed message rather than that of retVerticalMessage, both here and in
    // the event below.
    verticalMessageDao.updateModifyTimeForSchedules(verticalMessage.getId());
    sendJourneyChangeMessage("UPDATE_JOURNEY", verticalMessage.getId());
    return retVerticalMessage;
  }
  
  @Override
  public List<VerticalMessage> getVerticalMessagesWithImage(String imagename) throws QException {
      return verticalMessageDao.getVerticalMessagesWithImage(imagename);
  }

  @EJB
  public void setVerticalMessageDao(VerticalMessageDao verticalMessageDao) {
    this.verticalMessageDao = verticalMessageDao;
  }

  @EJB
  public void setSurfaceApplicationDao(SurfaceApplicationDao surfaceApplicationDao) {
    this.surfaceApplicationDao = surfaceApplicationDao;
  }

  @EJB
  public void setMessageSender(MessageSender messageSender) {
    this.messageSender = messageSender;
  }
  
  @EJB
  public void setConfigurationTimestampManager(ConfigurationTimestampManager configurationTimestampManager) {
    this.configurationTimestampManager = configurationTimestampManager;
  }
}
