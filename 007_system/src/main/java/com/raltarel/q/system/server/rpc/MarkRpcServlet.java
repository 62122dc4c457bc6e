/*
 * Serves mark-type GWT RPC calls by copying MarkManager DTOs into client UI objects and back.
 * Reads convert each MarkTypeDto, with its marks, through transformDtoToUI. Saves build a DTO with
 * transformUIToDto from the list that getNotDeletedMarks returns. Manager QExceptions become
 * QGwtExceptions carrying the error code, and in the methods that catch them, other failures
 * become UnknownUiException.
 */
package com.raltarel.q.system.server.rpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.core.config.api.dto.MarkDto;
import com.raltarel.q.core.config.api.dto.MarkTypeDto;
import com.raltarel.q.system.client.rpc.MarkRpc;
import com.raltarel.q.system.shared.domain.MarkTypeUI;
import com.raltarel.q.system.shared.domain.MarkUI;
import com.raltarel.qp.cfm.manager.MarkManager;
import com.raltarel.qp.common.shared.UnknownUiException;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.EJB;
import javax.servlet.annotation.WebServlet;

@WebServlet(name = "markService", urlPatterns = { "/System/marks" })
public class MarkRpcServlet extends RemoteServiceServlet implements MarkRpc  {

	private static final long serialVersionUID = 1L;
    
    // Injected by the container through setMarkManager.
    private MarkManager markManager;   
    
    
	/**
	 * @see com.raltarel.q.system.client.rpc.MarkRpc#getVisibleMarkTypes()
	 */
	@Override
	public List<MarkTypeUI> getVisibleMarkTypes() throws QGwtException {
		try {
			// Each returned type is converted together with its full mark list.
			List<MarkTypeDto> markTypesDto = markManager.getVisibleMarks();
			List<MarkTypeUI> markTypesUi = new ArrayList<MarkTypeUI>();
			for(MarkTypeDto markTypeDto : markTypesDto){
				markTypesUi.add(transformDtoToUI(markTypeDto));
			}
			return markTypesUi;
    	} catch (QException error) {
            throw new QGwtException("error.gui.mark.failed.to.fetch", error.getErrorCode());
        }
    	catch (Exception error) {
    		throw new UnknownUiException();
		}
	}

    /**
    * @see com.raltarel.q.system.client.rpc.MarkRpc#saveMarkType(MarkTypeUI)
    */
	@Override
	public void saveMarkType(MarkTypeUI markTypeUI) throws QGwtException {
		try {
			// Conversion happens inside the try, so a failure while copying marks is reported as
			// UnknownUiException rather than as a save error.
			MarkTypeDto markTypeDto = transformUIToDto(markTypeUI); 
			markManager.saveMark(markTypeDto);
		} catch (QException e) {
            throw new QGwtException("error.gui.mark.failed.to.save", e.getErrorCode());
		}
		catch (Exception error) {
			throw new UnknownUiException();
		}
	}
	
	/**
	 * @see com.raltarel.q.system.client.rpc.MarkRpc#getMarkType(Integer)
	 */
	@Override
	public MarkTypeUI getMarkType(Integer markTypeId) throws QGwtException {
		MarkTypeDto markTypeDto;
		try {
			markTypeDto = markManager.getMark(markTypeId);
		} catch (QException error) {
			throw new QGwtException("error.gui.mark.failed.to.fetch", error.getErrorCode());
		} catch (Exception error) {
			throw new UnknownUiException();
		}
		// Conversion runs after the try, so an exception from it reaches the caller without being
		// wrapped.
		return transformDtoToUI(markTypeDto);
	}

	
	/**
	 * @see com.raltarel.q.system.client.rpc.MarkRpc#getAllMarkCodes()
	 */
	@Override
	public HashMap<Integer, Integer> getAllMarkCodes() throws QGwtException {
		try {
			// The manager's map is returned as it is. Only QException is translated here; other
			// exceptions propagate unchanged.
			return markManager.getUsedCodes();
		} catch (QException error) {
			throw new QGwtException("error.gui.mark.failed.to.fetch", error.getErrorCode());
		}
	}	
		
    private MarkTypeUI transformDtoToUI(MarkTypeDto markTypeDto) {
		MarkTypeUI markTypeUI = new MarkTypeUI();
		markTypeUI.setName(markTypeDto.getName());
		markTypeUI.setId(markTypeDto.getId());
		markTypeUI.setDescription(markTypeDto.getDescription());
		markTypeUI.setUseCode(markTypeDto.getUseCode());
		markTypeUI.setVisible(markTypeDto.getVisible());
		
		List<MarkUI> marksUI = new ArrayList<MarkUI>();
		List<MarkDto> marksDto = markTypeDto.getMarks();
		// Only id, name and code are copied for each mark. A mark type with an empty mark list
		// gives an empty UI list.
		for(MarkDto markDto : marksDto){
			MarkUI markUI = new MarkUI();
			markUI.setId(markDto.getId());
			markUI.setName(markDto.getName());
			markUI.setCode(markDto.getCode());
			marksUI.add(markUI);
		}
		
		markTypeUI.setMarks(marksUI);
		return markTypeUI;
	}
    
    private MarkTypeDto transformUIToDto(MarkTypeUI markTypeUI) {
		MarkTypeDto markTypeDto = new MarkTypeDto();
		markTypeDto.setName(markTypeUI.getName());
		markTypeDto.setId(markTypeUI.getId());
		markTypeDto.setDescription(markTypeUI.getDescription());
		markTypeDto.setUseCode(markTypeUI.getUseCode());
		markTypeDto.setVisible(markTypeUI.getVisible());
		
		List<MarkDto> marksDto = new ArrayList<MarkDto>();
		// Marks come from getNotDeletedMarks rather than getMarks, so the DTO holds only what that
		// method returns.
		List<MarkUI> marksUI = markTypeUI.getNotDeletedMarks();
		for(MarkUI markUI : marksUI){
			MarkDto markDto = new MarkDto();
			markDto.setId(markUI.getId());
			markDto.setName(markUI.getName());
			markDto.setCode(markUI.getCode());
			marksDto.add(markDto);
		}
		
		markTypeDto.setMarks(marksDto);
		return markTypeDto;
	}
    
	@SuppressWarnings("unused")
	@EJB
	public void setMarkManager(MarkManager markManager) {
		this.markManager = markManager;
	}

	
}
