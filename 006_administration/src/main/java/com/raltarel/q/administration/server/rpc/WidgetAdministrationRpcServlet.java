/*
 * Backs the widget administration screens over GWT RPC by forwarding each call to the web widget
 * service or the surface type DAO and wrapping the results in UI objects. Widgets are listed,
 * fetched, mapped to services and deleted through WebWidgetService. The devices that may show
 * widgets are taken from surface types whose widgetsAllowed check passes. The whitelist is kept in
 * two parts: fixed read-only entries are appended on every save and filtered out on every load, so
 * the client only sees and edits its own entries. Backend QExceptions become QGwtExceptions with a
 * call-specific key and the backend code, and other exceptions become a generic key with code -1.
 */
package com.raltarel.q.administration.server.rpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.raltarel.q.administration.client.rpc.WidgetAdministrationRpc;
import com.raltarel.q.administration.shared.domain.WidgetSurfaceTypeMappingUI;
import com.raltarel.q.administration.shared.domain.WidgetUI;
import com.raltarel.q.administration.shared.domain.WidgetWhitelistUI;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.core.domain.se.SurfaceType;
import com.raltarel.qp.core.domain.se.SurfaceTypeDao;
import com.raltarel.qp.core.widget.WebWidgetService;
import com.raltarel.qp.core.widget.connector.WhiteListAdapter;
import com.raltarel.qp.core.widget.connector.adapter.WidgetAdapter;
import com.raltarel.qp.core.widget.ejb.WidgetManager;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.ejb.EJB;
import javax.servlet.annotation.WebServlet;

@WebServlet(name = "widgetsRpc", urlPatterns = { "/Administration/widgets" })
public class WidgetAdministrationRpcServlet extends RemoteServiceServlet implements WidgetAdministrationRpc {

    private static final long serialVersionUID = 1L;

    // The static block fills this list once when the class loads, and the code below only reads
    // it. saveWidgetWhitelist appends these entries and loadWhitelist hides them.
    private static final List<String> readOnlyWhitelistEntries = new ArrayList<String>();
    static {
    	readOnlyWhitelistEntries.add("http://127.0.0.1");
    	readOnlyWhitelistEntries.add("http://localhost");
    }

    @EJB
    WebWidgetService webWidgetService;

    @EJB
    WidgetManager widgetManager;
    
    @EJB
    SurfaceTypeDao surfaceTypeDao;

    @Override
    public List<WidgetUI> getWidgets() throws QGwtException {
        try {
            List<WidgetAdapter> availableWidgets = webWidgetService.getAvailableWidgets(null);
            List<WidgetUI> retList = new ArrayList<WidgetUI>();
            // Each adapter becomes a WidgetUI that carries its identifier, display data, size,
            // version and service mapping.
            for (WidgetAdapter wa : availableWidgets) {
            	retList.add(new WidgetUI(wa.getIdentifier(), wa.getTitle(), wa.getDescription(), wa.getIcon(), wa.getWidth(), wa.getHeight(), wa.getVersion(), wa.getWidgetServices()));
            }
            return retList;
        } catch (QException error) {
            throw new QGwtException("error.failedToFetch", error.getErrorCode());
        } catch (Exception error) {
            throw new QGwtException("some.general.error.key", -1);
        }
    }

    @Override
	public void syncSurfaceTypes() throws QGwtException {
		try {
			// The set is an anonymous HashSet subclass whose instance initializer fills it before
			// the service call runs. It holds one allowed device for each widget-enabled surface
			// type, and surface types sharing a device collapse into one entry. An exception from
			// getAll inside the initializer still reaches the catch clauses below.
			webWidgetService.syncWookieServices(new HashSet<Integer>(){{
				for(SurfaceType surfaceType :surfaceTypeDao.getAll()){
					if(surfaceType.widgetsAllowed()){
						add(surfaceType.getAllowedDevice());
					}
				}
			}});
		} catch (QException error) {
            throw new QGwtException("error.failedToFetch", error.getErrorCode());
        } catch (Exception error) {
            throw new QGwtException("some.general.error.key", -1);
        }
	}


	@Override
	public void saveWidgetDeviceMapping(WidgetUI widget) throws QGwtException {
		try {
			webWidgetService.saveWidgetServiceMapping(widget.getIdentifier(), widget.getWidgetServices());
		} catch (QException error) {
            throw new QGwtException("error.failedToFetch", error.getErrorCode());
        } catch (Exception error) {
            throw new QGwtException("some.general.error.key", -1);
        }
	}

	@Override
	public WidgetUI getWidget(String widgetIdentifier) throws QGwtException {
		try {
            WidgetAdapter wa = webWidgetService.getWidgetWithServices(widgetIdentifier);
            return new WidgetUI(wa.getIdentifier(), wa.getTitle(), wa.getDescription(), wa.getIcon(), wa.getWidth(), wa.getHeight(), wa.getVersion(), wa.getWidgetServices());
        } catch (QException error) {
            throw new QGwtException("error.failedToFetch", error.getErrorCode());
        } catch (Exception error) {
            throw new QGwtException("some.general.error.key", -1);
        }
	}

	@Override
	public List<WidgetSurfaceTypeMappingUI> getAllSurfaceTypes() throws QGwtException {
		try{
			List<SurfaceType> surfaceTypes = surfaceTypeDao.getAll();
			List<WidgetSurfaceTypeMappingUI> l = new ArrayList<WidgetSurfaceTypeMappingUI>();
			for(SurfaceType st : surfaceTypes){
				// Every mapping starts out false, and only widget-enabled surface types are
				// listed. Unlike in syncSurfaceTypes, two types with the same device give two
				// entries here.
				if(st.widgetsAllowed()){
					l.add(new WidgetSurfaceTypeMappingUI(st.getAllowedDevice(), false));		
				}				
			}
			return l;
		} catch (QException error) {
            throw new QGwtException("error.failedToFetch", error.getErrorCode());
        } catch (Exception error) {
            throw new QGwtException("some.general.error.key", -1);
        }
	}

	@Override
	public void deleteWidget(String widgetIdentifier) throws QGwtException {
		try {			
			webWidgetService.deleteWidget(widgetIdentifier);
		} catch (QException error) {
            throw new QGwtException("error.failedToDelete.widget.inuse", error.getErrorCode());
        } catch (Exception error) {
            throw new QGwtException("some.general.error.key", -1);
        }
	}

	@Override
	public boolean pingWidgetServer() throws QGwtException {
		try {
			return webWidgetService.ping();
		} catch (QException error) {
            throw new QGwtException("error.failedToPingWidgetServer", error.getErrorCode());
        } catch (Exception error) {
            throw new QGwtException("some.general.error.key", -1);
        }
	}

	@Override
	public void saveWidgetWhitelist(List<WidgetWhitelistUI> whitelist) throws QGwtException {
		try {
			List<String> strList = new ArrayList<String>();
			// Client entries come first and the read-only ones are appended after them. For
			// example, submitting ["a"] stores "a" plus the two fixed entries. A client entry
			// equal to a fixed one is stored twice.
			for(WidgetWhitelistUI entry : whitelist){
				strList.add(entry.getWhitelistUrl());
			}
			strList.addAll(readOnlyWhitelistEntries);
			webWidgetService.setWhiteList(strList);
		} catch (QException error) {
            throw new QGwtException("error.saveWidgetWhitelist", error.getErrorCode());
        } catch (Exception error) {
            throw new QGwtException("some.general.error.key", -1);
        }
	}

	@Override
	public List<WidgetWhitelistUI> loadWhitelist() throws QGwtException {
		List<WidgetWhitelistUI> retList = new ArrayList<WidgetWhitelistUI>();
		try {
			List<WhiteListAdapter> whiteList = webWidgetService.getWhiteList();
			for(WhiteListAdapter wla : whiteList){
				// Stored URLs that match a read-only entry are skipped, so after the save above
				// the client gets back only "a".
				if(!readOnlyWhitelistEntries.contains(wla.getUrl())){
					WidgetWhitelistUI ui = new WidgetWhitelistUI();
					ui.setWhitelistUrl(wla.getUrl());
					retList.add(ui);
				}
			}
			return retList;
		} catch (QException error) {
            throw new QGwtException("error.loadWhitelist", error.getErrorCode());
        } catch (Exception error) {
            throw new QGwtException("some.general.error.key", -1);
        }
	}
}
