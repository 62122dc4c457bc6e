/*
 * Moves playlist links through a ZIP-based export and import. Export fetches every link from the
 * media channel manager, wraps each in LinkJpaExport and writes the list as one entry named by
 * FILE_NAME. Import reads that entry back from a directory and rebuilds each item as a new Link,
 * which is passed to updateLink. deleteOldData removes every existing link. Import and delete run
 * in their own new transactions and report failures to the logger instead of throwing.
 */
package com.raltarel.qp.surfaceexplorer.export;

import com.raltarel.qp.core.domain.mcm.Link;
import com.raltarel.qp.core.domain.mcm.MediaChannelManagerRemote;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfacexplorer.export.domain.LinkJpaExport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/**
 * Will export links from of playlist slides.
 *
 */
@Stateless
public class LinkExportManagerBean {

    private static final String LOG_IDENTIFIER = "Playlist Links";
    private static final String FILE_NAME = "playlistLinks";

    @EJB
    MediaChannelManagerRemote mediaChannelManagerRemoteBean;

    public void exportLinks(ZipOutputStream zipOutStream) throws IOException, QException {
        List<Link> links = mediaChannelManagerRemoteBean.getAllLinks();
        List<LinkJpaExport> exportLinks = new ArrayList<LinkJpaExport>();

        for (Link linkItem : links) {
            LinkJpaExport exportItem = new LinkJpaExport(linkItem);
            exportLinks.add(exportItem);
        }
        // Import reads the entry back under this same FILE_NAME, so the two must stay equal.
        ExportUtil.addZipEntryObject(zipOutStream, FILE_NAME, exportLinks);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importLinks(String importDir, ExportImportLogger importLogger) {

        try {
            LinkJpaExport[] exportLinks =
                    ExportUtil.getImportFromZipFile(importDir, FILE_NAME, LinkJpaExport[].class);
            // When the lookup yields null, nothing is imported and neither success nor failure is
            // logged.
            if (exportLinks != null) {
                int count = 0;
                for (LinkJpaExport exportItem : exportLinks) {

                    Link link = makeJpa(exportItem);
                    mediaChannelManagerRemoteBean.updateLink(link);
                    count++;
                }
                // Success is logged only after every item is handled; the first exception ends the
                // loop and only a failure is logged, without the partial count.
                importLogger.logSuccess(LOG_IDENTIFIER, count);
            }
        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOldData(ExportImportLogger importLogger) {
        List<Link> links;
        try {
            links = mediaChannelManagerRemoteBean.getAllLinks();
            for (Link linkItem : links) {
                // Each link is deleted by its id through a separate remote call; any failure stops
                // the loop, and the remaining links are kept.
                mediaChannelManagerRemoteBean.deleteLink(linkItem.getId());
            }
        } catch (Exception e) {
            importLogger.logFailure(LOG_IDENTIFIER, e);
        }
    }

    public Link makeJpa(LinkJpaExport export) {
        // Only the URL is carried over; the id stays unset.
        Link link = new Link();

        link.setUrl(export.getUrl());
        return link;
    }

}
