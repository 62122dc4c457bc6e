/*
 * Prepares surface explorer data from stored surfaces. getTickets builds one ticket DTO per ticket
 * surface, taking its text from the data holder of the given journey and its size and message area
 * from a parse of the ticket layout. The touch, main and positional getters each fetch one surface
 * group and pass it to getSurfaceDeviceTypes. That method wraps each surface in a DTO, attaches
 * the content matching the vertical message, and groups the DTOs under device-type entries.
 * setBorderImage picks a frame image for a device type from its group and exact resolution.
 */
package com.raltarel.qp.surfaceexplorer.manager;

import com.raltarel.qp.api.connectors.dto.SurfaceGroup;
import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.core.domain.se.Surface;
import com.raltarel.qp.core.domain.se.SurfaceApplicationDao;
import com.raltarel.qp.core.domain.se.SurfaceType;
import com.raltarel.qp.core.domain.se.TicketElementFactoryV2;
import com.raltarel.qp.core.domain.se.TicketTemplateParser;
import com.raltarel.qp.core.domain.vm.VerticalMessage;
import com.raltarel.qp.core.domain.vm.VerticalMessageDataHolder;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfaceexplorer.manager.domain.SurfaceApplicationDto;
import com.raltarel.qp.surfaceexplorer.manager.domain.SurfaceDeviceTypeDto;
import com.raltarel.qp.surfaceexplorer.manager.domain.TicketSurfaceDto;
import com.raltarel.qp.surfaceexplorer.util.ticketparsing.TicketInfo;
import com.raltarel.qp.util.text.TextInfo;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class SurfaceExplorerManagerBean implements SurfaceExplorerManager {
  @EJB
  private SurfaceApplicationDao surfaceApplicationDao;

  /**
   * journeyId is compared with each holder's vertical message id; a null journeyId matches nothing
   * and leaves the empty TextInfo.
   */
  public List<TicketSurfaceDto> getTickets(Integer journeyId) throws QException {

    List<Surface> surfaceApplications = surfaceApplicationDao
        .getSurfaces(true, SurfaceGroup.TICKET);

    List<TicketSurfaceDto> tickets = new ArrayList<TicketSurfaceDto>();

    for (Surface surfaceApplication : surfaceApplications) {
      TicketSurfaceDto ticket = new TicketSurfaceDto();
      ticket.setName(surfaceApplication.getName());
      ticket.setTicketTemplateId(surfaceApplication.getId());

      // Default empty text, so a ticket with no holder for this journey still has non-null
      // content.
      ticket.setTextContent(new TextInfo());

      if (surfaceApplication.getVerticalMessageDataHolders() != null) {
        for (VerticalMessageDataHolder vmdh : surfaceApplication
            .getVerticalMessageDataHolders()) {
          // If several holders match, the last one in iteration order wins for both content and
          // id.
          if (vmdh.getVerticalMessage().getId().equals(journeyId)) {
            // Holder content is stored as JSON and converted into TextInfo here.
            TextInfo content = JsonUtil.convert(vmdh.getContent(),
                TextInfo.class);
            ticket.setTextContent(content);
            ticket.setTextContentId(vmdh.getId());

          }
        }
      }

      // Reloads and parses the surface layout once per ticket; a parse failure aborts the whole
      // list with a QException.
      TicketInfo ticketInfo = getTicketInfo(surfaceApplication.getId());
      ticket.setWidth(ticketInfo.getWidth());
      ticket.setHeight(ticketInfo.getHeight());
      ticket.setVerticalMessageArea(ticketInfo.getPositionedArea());
      tickets.add(ticket);

    }

    return tickets;
  }

  public List<SurfaceDeviceTypeDto> getTouchDeviceTypes(
      VerticalMessage verticalMessage) throws QException {

    List<Surface> touchScreenApplications = surfaceApplicationDao
        .getSurfaces(true, SurfaceGroup.TOUCH);
    List<SurfaceDeviceTypeDto> touchDeviceTypes = getSurfaceDeviceTypes(
        touchScreenApplications, verticalMessage);

    return touchDeviceTypes;
  }

  public List<SurfaceDeviceTypeDto> getMainDeviceTypes(
      VerticalMessage verticalMessage) throws QException {

    // Same pipeline as getTouchDeviceTypes but for the MEDIA group; the touch-named locals hold
    // media surfaces here.
    List<Surface> touchScreenApplications = surfaceApplicationDao
        .getSurfaces(true, SurfaceGroup.MEDIA);
    List<SurfaceDeviceTypeDto> touchDeviceTypes = getSurfaceDeviceTypes(
        touchScreenApplications, verticalMessage);

    return touchDeviceTypes;
  }

  public List<SurfaceDeviceTypeDto> getPositionalDeviceTypes(
      VerticalMessage verticalMessage) throws QException {

    List<Surface> touchScreenApplications = surfaceApplicationDao
        .getSurfaces(true, SurfaceGroup.POSITIONAL);
    List<SurfaceDeviceTypeDto> touchDeviceTypes = getSurfaceDeviceTypes(
        touchScreenApplications, verticalMessage);

    return touchDeviceTypes;
  }
  /**
   * Converts the surface applications to a DTO.
   * 
   * @param vm, current journey. If null no content will be shown on the surface.
   */
  protected List<SurfaceDeviceTypeDto> getSurfaceDeviceTypes(
      List<Surface> touchScreenApplications, VerticalMessage vm) {
    // A null input list yields an empty result rather than null.
    List<SurfaceDeviceTypeDto> touchDeviceTypes = new ArrayList<SurfaceDeviceTypeDto>();

    if (touchScreenApplications != null) {
      // data holders for surface applications of type touch
      for (Surface tsa : touchScreenApplications) {

        SurfaceApplicationDto touchScreenApplication = new SurfaceApplicationDto();
        SurfaceType surfaceType = tsa.getSurfaceType();

        // The surface id must be non-null, since it is unboxed into the DTO.
        touchScreenApplication.setId(tsa.getId().intValue());
        touchScreenApplication.setName(tsa.getName());
        touchScreenApplication.setHtml(tsa.getHtml());
        if (tsa.getVerticalMessageDataHolders() != null) {
          for (VerticalMessageDataHolder vmdh : tsa
              .getVerticalMessageDataHolders()) {
            // Called on the holder's vertical message, so a null vm matches nothing under the
            // usual equals contract and the surface gets no content; with several matches the last
            // wins.
            if (vmdh.getVerticalMessage().equals(vm)) {
              touchScreenApplication.setVerticalMessageContent(vmdh);
            }
          }
        }

        // The group key is the allowed device turned into a string, plus screen size; grouping
        // below relies on SurfaceDeviceTypeDto.equals to match this new instance against existing
        // entries.
        SurfaceDeviceTypeDto touchDeviceType = new SurfaceDeviceTypeDto(
            surfaceType.getAllowedDevice() + "");
        touchDeviceType.setScreenWidth(tsa.getScreenWidth());
        touchDeviceType.setScreenHeight(tsa.getScreenHeight());

        // add all touch device types
        if (!touchDeviceTypes.contains(touchDeviceType)) {
          // The application list is created only when this instance becomes a new group entry; a
          // duplicate instance is not added and its list stays unset.
          touchDeviceType
              .setTouchScreenApplications(new ArrayList<SurfaceApplicationDto>());
          touchDeviceTypes.add(touchDeviceType);

        }

        // The border is set on the new instance, which reaches the result only if it was just
        // added, so an existing group keeps the path chosen for its first surface.
        setBorderImage(surfaceType.getAllowedSurfaceGroup(), touchDeviceType);

        // add all touch applications to
        // the correct touch device type
        int indexOfCurrentTouchDeviceType = touchDeviceTypes
            .indexOf(touchDeviceType);
        // Fetches the stored group entry, possibly an earlier instance, and links the surface to
        // it in both directions.
        SurfaceDeviceTypeDto currentTouchDeviceType = touchDeviceTypes
            .get(indexOfCurrentTouchDeviceType);
        touchScreenApplication.setTouchDeviceType(currentTouchDeviceType);
        currentTouchDeviceType.getTouchScreenApplications().add(
            touchScreenApplication);
      }
    }
    return touchDeviceTypes;
  }

  /**
   * Sets a frame image only on an exact width and height match against the group's listed
   * resolutions; a null group or an unlisted size leaves the path unchanged.
   */
  protected void setBorderImage(SurfaceGroup surfaceGroup,
      SurfaceDeviceTypeDto touchDeviceType) {
    int width = touchDeviceType.getScreenWidth();
    int height = touchDeviceType.getScreenHeight();

    if (surfaceGroup != null && surfaceGroup.equals(SurfaceGroup.TOUCH)) {
      if (width == QPConstants.RESOLUTION_TP_WIDTH && height == QPConstants.RESOLUTION_TP_HEIGHT) {
        touchDeviceType.setBorderImagePath("tp_touch.png");
      } else if (width == QPConstants.RESOLUTION_VISION15_WIDTH && height == QPConstants.RESOLUTION_VISION15_HEIGHT) {
        touchDeviceType.setBorderImagePath("vision_15.png");
      } else if (width == QPConstants.RESOLUTION_VISION17_WIDTH && height == QPConstants.RESOLUTION_VISION17_HEIGHT) {
        touchDeviceType.setBorderImagePath("vision_17.png");
      }

    } else if (surfaceGroup != null
        && surfaceGroup.equals(SurfaceGroup.MEDIA)) {
      if (width == QPConstants.RESOLUTION_MEDIA_HD_WIDTH && height == QPConstants.RESOLUTION_MEDIA_HD_HEIGHT) {
        touchDeviceType.setBorderImagePath("main720Border.png");
      } else if (width == QPConstants.RESOLUTION_MEDIA_FULL_HD_WIDTH && height == QPConstants.RESOLUTION_MEDIA_FULL_HD_HEIGHT) {
        touchDeviceType.setBorderImagePath("main1024Border.png");
      } else if (width == QPConstants.RESOLUTION_MEDIA_HD_PORTRAIT_WIDTH && height == QPConstants.RESOLUTION_MEDIA_HD_PORTRAIT_HEIGHT) {
        touchDeviceType.setBorderImagePath("main720BorderPortrait.png");
      } else if (width == QPConstants.RESOLUTION_MEDIA_FULL_HD_PORTRAIT_WIDTH && height == QPConstants.RESOLUTION_MEDIA_FULL_HD_PORTRAIT_HEIGHT) {
        touchDeviceType.setBorderImagePath("main1024BorderPortrait.png");
      }
    } else if (surfaceGroup != null
        && surfaceGroup.equals(SurfaceGroup.POSITIONAL)) {
      if (width == QPConstants.RESOLUTION_POSITIONAL_HD_WIDTH && height == QPConstants.RESOLUTION_POSITIONAL_HD_HEIGHT) {
        touchDeviceType.setBorderImagePath("positionalBorder.png");
      } else if (width == QPConstants.RESOLUTION_POSITIONAL_HD_PORTRAIT_WIDTH && height == QPConstants.RESOLUTION_POSITIONAL_HD_PORTRAIT_HEIGHT) {
        touchDeviceType.setBorderImagePath("positionalBorderPortrait.png");
      }
    }
  }

  /**
   * Parses in two stages: the core parser renders the stored surface's ticket layout to XML, then
   * the surface explorer parser reads that XML into width, height and the positioned message area.
   */
  private TicketInfo getTicketInfo(Integer surfaceId) throws QException {
    try {
      Surface surfaceTicket = (Surface) surfaceApplicationDao
          .findById(surfaceId);
      TicketTemplateParser ttParser = new TicketTemplateParser(
          new TicketElementFactoryV2());
      String parsedLayout = ttParser.parseTicketLayoutToXml(surfaceTicket);
      com.raltarel.qp.surfaceexplorer.util.ticketparsing.TicketTemplateParser ticketTemplateParser = new com.raltarel.qp.surfaceexplorer.util.ticketparsing.TicketTemplateParser();
      return ticketTemplateParser
          .createPositionedArea(parsedLayout);

    } catch (Exception e) {
      // Any exception from loading or either parse stage becomes one QException with a fixed
      // message.
      throw new QException("Failed to parse ticket template.");

    }
  }
}
