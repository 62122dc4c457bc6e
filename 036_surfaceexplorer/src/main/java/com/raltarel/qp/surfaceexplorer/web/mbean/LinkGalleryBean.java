/*
 * Backs a link gallery page by passing list, create, update and delete requests to the local
 * MediaChannelManager. Each failure becomes a faces message plus a debug log instead of an
 * exception. Deletion follows the same two steps as the image gallery: setLinkToDelete records the
 * link and fetches the playlists that use its URL, and deleteLink acts only when none were found.
 * A URL validator and an error-message check support the edit form.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean;

import com.raltarel.qp.core.domain.mcm.Link;
import com.raltarel.qp.core.domain.mcm.MediaChannelManager;
import com.raltarel.qp.core.domain.mcm.Program;
import com.raltarel.qp.core.util.ExceptionUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfaceexplorer.util.MessageUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJB;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;

import org.apache.commons.validator.routines.UrlValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkGalleryBean {

  private static final Logger log = LoggerFactory.getLogger(LinkGalleryBean.class);
  /**
   * Entity name passed to the create, update and delete failure message helpers.
   */
  private static final String LINK = "link";
  private Link currentLink;
  private Link linkToDelete;
  private int scrollerPage;
  private List<Program> playlistsUsingSameLink;

  @EJB(name = "elk/MediaChannelManagerBean/local")
  private MediaChannelManager mcm;

  /**
   * Returns an empty list after a failure so the view can still render, showing the exception
   * message as a global error.
   */
  public List<Link> getAllLinks() {
    try {
      return mcm.getAllLinks();
    } catch (QException e) {
      MessageUtil.addFacesMessage(FacesMessage.SEVERITY_ERROR, null, e.getMessage());
      log.debug("Error getting links. Cause: " + e.getMessage(), ExceptionUtil.getQStackTrace(e));
      return new ArrayList<Link>();
    }
  }

  /**
   * The manager creates the link with no input from this bean; the new link is expected to show up
   * on the next call to getAllLinks.
   */
  public void addNewLinkClicked() {
    try {
      mcm.createLink();
    } catch (QException e) {
      MessageUtil.addCreateFailureMessage(LINK, e);
      log.debug("Error trying to create link. Cause: " + e.getMessage(),
        ExceptionUtil.getQStackTrace(e));
    }
  }

  public void updateLink() {
    try {
      mcm.updateLink(currentLink);
    } catch (QException e) {
      MessageUtil.addUpdateFailureMessage(LINK, e);
      log.debug("Error trying to update link. Cause: " + e.getMessage(),
        ExceptionUtil.getQStackTrace(e));
    }
  }

  /**
   * Deletes nothing if no link was chosen or if any playlist uses its URL; a null usage list
   * counts as unused.
   */
  public void deleteLink() {
    try {
      if(linkToDelete != null && (playlistsUsingSameLink == null || playlistsUsingSameLink.isEmpty())) {
        mcm.deleteLink(linkToDelete.getId());
      }
    } catch (QException e) {
      MessageUtil.addDeleteFailureMessage(LINK, e);
      log.debug("Error trying to update link. Cause: " + e.getMessage(),
        ExceptionUtil.getQStackTrace(e));
    }
  }

  /**
   * A null, empty or badly formed URL marks the input invalid and adds an error tied to that
   * component's client id; no ValidatorException is thrown, so the invalid flag alone blocks the
   * update.
   */
  public void validateUrl(FacesContext context, UIComponent toValidate, Object value) {
    String inputValue = (String) value;
    UrlValidator urlValidator = new UrlValidator();
    if(null == value || "".equals(value) || !urlValidator.isValid(inputValue)) {
      ((UIInput)toValidate).setValid(false);
      MessageUtil.addFacesErrorMessage(toValidate.getClientId(context), "fg.link.invalid.url.entered");
    }
  }
  
  /**
   * Returns true as soon as any queued message in the current request has ERROR severity, which
   * lets the view keep the edit panel open.
   */
  public boolean getErrorMessageExists() {
    boolean errorMessageExists = false;
    List<FacesMessage> errorMessages = new ArrayList<FacesMessage>();
    Iterator<FacesMessage> messages = FacesContext.getCurrentInstance().getMessages();
    while(messages.hasNext()) {
      FacesMessage message = messages.next();
      if(message.getSeverity().equals(FacesMessage.SEVERITY_ERROR)) {
        errorMessageExists = true;
        break;
      }
    }
    return errorMessageExists;
  }

  public Link getCurrentLink() {
    return currentLink;
  }

  public void setCurrentLink(Link currentLink) {
    this.currentLink = currentLink;
  }

  public MediaChannelManager getMcm() {
    return mcm;
  }

  public void setMcm(MediaChannelManager mcm) {
    this.mcm = mcm;
  }
  
  public Link getLinkToDelete() {
    return linkToDelete;
  }
  
  /**
   * The link must not be null, because the lookup reads its URL straight away.
   */
  public void setLinkToDelete(Link linkToDelete) throws QException {
    this.linkToDelete = linkToDelete;
    checkIfLinkCanBeDeleted();
  }
  
  private void checkIfLinkCanBeDeleted() throws QException {
    // The link's URL is the key for the same playlist-by-file query that the image gallery uses
    // for file names.
    playlistsUsingSameLink = mcm.getPlaylistsWithFile(linkToDelete.getUrl());
  }

  public int getScrollerPage() {
    return scrollerPage;
  }

  public void setScrollerPage(int scrollerPage) {
    this.scrollerPage = scrollerPage;
  }

  public List<Program> getPlaylistsUsingSameLink() {
    return playlistsUsingSameLink;
  }

  public void setPlaylistsUsingSameLink(List<Program> playlistsUsingSameLink) {
    this.playlistsUsingSameLink = playlistsUsingSameLink;
  }
}
