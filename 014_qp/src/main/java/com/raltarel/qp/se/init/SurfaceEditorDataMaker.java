/*
 * Local EJB contract whose makeInitData supplies SurfaceEditor startup data.
 */
package com.raltarel.qp.se.init;

import com.raltarel.qp.init.domain.DataMaker;

import javax.ejb.Local;

@Local
public interface SurfaceEditorDataMaker extends DataMaker {

}
