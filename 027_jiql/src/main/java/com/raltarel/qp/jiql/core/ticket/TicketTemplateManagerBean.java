/*
 * Converts between TicketTemplate objects and stored TicketTemplateJpa rows, keeping each template
 * as an XML string in the row's data field. Saving marshals every incoming template and then
 * creates or updates the row with the same id. The lookups by service id or by template id read
 * the row through TicketTemplateDao and unmarshal its data as TicketTemplateXmlV3. The media scan
 * parses the stored XML of every template to collect image file names. Lookups by service id are
 * cached in "ticketTemplateCache", which saves here and writes in the DAO clear entirely.
 */
package com.raltarel.qp.jiql.core.ticket;

import com.raltarel.qp.api.domain.TicketTemplate;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.ticket.v3.TicketTemplateXmlV3;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceDao;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

/**
 * Implementation of the TicketTemplateManager interface.
 * <p>
 * Manipulation of TicketTemplateXml data. Transform between JPA objects and
 * TicketTemplate (XML) objects.
 *
 */
public class TicketTemplateManagerBean implements TicketTemplateManager {

    private final static Logger log = LoggerFactory.getLogger(TicketTemplateManagerBean.class);

    private TicketTemplateDao ticketTemplateDao;
    private ServiceDao serviceDao;

    /**
     * Sets the DAO used to access the data.
     *
     * @param serviceDao
     *            the serviceDao to set.
     */
    public void setServiceDao(ServiceDao serviceDao) {
        this.serviceDao = serviceDao;
    }

    /**
     * Sets the DAO used to access the data.
     *
     * @param ticketTemplateDao
     *            the daoInstance to set.
     */
    public void setTicketTemplateDao(TicketTemplateDao ticketTemplateDao) {
        this.ticketTemplateDao = ticketTemplateDao;
    }

    /**
     * {@inheritDoc}
     */
    @CacheEvict(value = "ticketTemplateCache", allEntries = true)
    @Override
    public void saveTicketTemplates(List<TicketTemplate> ticketTemplates)
            throws QException {

        // A null list saves nothing, but the cache is still cleared once the method returns
        // normally.
        if (null != ticketTemplates) {
            for (TicketTemplate ticketTemplateXml : ticketTemplates) {
                // The incoming id decides between insert and update. A found row is overwritten in
                // place; otherwise a new entity is filled and created.
                TicketTemplateJpa ticketTemplateJpa = ticketTemplateDao.findById(ticketTemplateXml.getId());

                if (null == ticketTemplateJpa) {
                    ticketTemplateJpa = new TicketTemplateJpa();

                    createTicketTamplateJpa(ticketTemplateXml, ticketTemplateJpa);
                    ticketTemplateDao.create(ticketTemplateJpa);
                } else {
                    createTicketTamplateJpa(ticketTemplateXml, ticketTemplateJpa);
                    ticketTemplateDao.update(ticketTemplateJpa);
                }
            }
        }
    }

    /**
     * Transforms an TicketTemplateXml object into a JPA ticketTemplate object.
     *
     * Requires a JPA ticketTemplate because incoming XML data does <i>not</i>
     * contain all fields. Empty fields would override the states defined in a
     * JPA ticketTemplate.
     *
     * @param ticketTemplateXml
     *            the incoming data.
     * @param ticketTemplateJpa
     *            the stored JPA ticketTemplate.
     */
    protected void createTicketTamplateJpa(
            TicketTemplate ticketTemplateXml, TicketTemplateJpa ticketTemplateJpa) throws QException {

        // Only id, name and modify time are copied as columns; the complete template, including
        // these fields, is kept as XML in data.
        ticketTemplateJpa.setId(ticketTemplateXml.getId());
        ticketTemplateJpa.setName(ticketTemplateXml.getName());
        ticketTemplateJpa.setModifyTime(ticketTemplateXml.getModifyTime());

        XmlUtil xmlUtil = new XmlUtil();
        String xmlString = xmlUtil.java2Xml(ticketTemplateXml);
        ticketTemplateJpa.setData(xmlString);
    }

    /**
     * {@inheritDoc}
     */
    @Cacheable(value = "ticketTemplateCache")
    @Override
    public TicketTemplate findTicketTemplateXmlForServiceId(Integer serviceId)
            throws QException {
        // A null service id is rejected with E5323 before any database call.
        if (serviceId == null) {
            throw new QException(QExceptionCode.E5323);
        }

        TicketTemplateJpa ticketTemplateJpa = ticketTemplateDao.findTicketTemplateForServiceId(serviceId);

        TicketTemplate ticketTemplate = null;
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(ticketTemplateJpa.getData().getBytes("UTF-8"));
            XmlUtil xmlUtil = new XmlUtil();
            ticketTemplate = xmlUtil.xml2Java(is, TicketTemplateXmlV3.class);
        } catch (UnsupportedEncodingException e) {
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder().append("Could not parse ticket template for service id: ")
                        .append(serviceId).append(". The reported problem ").append("was: ").append(e.getMessage())
                        .append(".").toString());
            }
            // Only an encoding failure is mapped, to E5051; errors thrown by xml2Java pass through
            // unchanged.
            throw new QException(QExceptionCode.E5051);
        } finally {
            if (is != null) {
                try {
                    // Closing a ByteArrayInputStream does not release any resource, so an
                    // IOException here is ignored.
                    is.close();
                } catch (IOException e) {
                    // Intentionally empty
                }
            }
        }

        // Repeated calls with the same service id are answered from "ticketTemplateCache" until a
        // save or a DAO write clears it.
        return ticketTemplate;
    }

    @Override
    public Set<String> getMediaResourcesFromTickets() throws QException {
        List<TicketTemplateJpa> all = ticketTemplateDao.getAll();

        // A set is used so that a file name used by several templates appears only once in the
        // result.
        Set<String> ticketMediaResources = new HashSet<>();
        for (TicketTemplateJpa jpa : all) {
            ticketMediaResources.addAll(parseMediaResourceFromTicketTemplate(jpa.getData()));
        }
        return ticketMediaResources;
    }

    Set<String> parseMediaResourceFromTicketTemplate(String data) {
        Document doc = Jsoup.parse(data);
        Set<String> ticketMediaResources = new HashSet<>();

        // keep only the last path segment of each image element's data
        Elements images = doc.select("imageElement");
        if (images != null && images.size() > 0) {
            for (Element img : images) {
                Elements elements = img.getElementsByTag("data");
                // getElementsByTag also searches nested descendants; an image element counts only
                // when it contains exactly one data element.
                if (elements != null && elements.size() == 1) {
                    String src = elements.get(0).html();
                    // The name after the last slash is kept, e.g. "media/img/logo.png" gives
                    // "logo.png". With no slash, lastIndexOf gives -1, so the substring starts at
                    // 0 and the whole text is kept.
                    ticketMediaResources.add(src.substring(src.lastIndexOf("/") + 1));
                }
            }
        }

        return ticketMediaResources;
    }

    @Override
    public List<TicketTemplateJpa> getAll() throws QException {
        // Delegates to the DAO with no caching.
        return ticketTemplateDao.getAll();
    }

    @Override
    public TicketTemplate findTicketTemplateXml(Integer ticketTemplateId) throws QException {
        TicketTemplateJpa ticketTemplateJpa = ticketTemplateDao.findById(ticketTemplateId);
        if (ticketTemplateJpa == null) {
            // A missing row raises E5701, with the requested id as text in the message.
            throw new QException(QExceptionCode.E5701, String.valueOf(ticketTemplateId));
        }

        TicketTemplate ticketTemplate = null;
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(ticketTemplateJpa.getData().getBytes("UTF-8"));
            XmlUtil xmlUtil = new XmlUtil();
            ticketTemplate = xmlUtil.xml2Java(is, TicketTemplateXmlV3.class);
        } catch (UnsupportedEncodingException e) {
            if (log.isDebugEnabled()) {
                log.debug("Could not parse ticket template with id: " + ticketTemplateId
                        + ". The reported problem "
                        + " was: " + e.getMessage() + ".");
            }
            // An encoding failure here maps to E5052, unlike the service-id lookup, which uses
            // E5051.
            throw new QException(QExceptionCode.E5052);
        }

        return ticketTemplate;
    }

}
