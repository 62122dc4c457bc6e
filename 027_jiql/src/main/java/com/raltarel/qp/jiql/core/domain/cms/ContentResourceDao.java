/*
 * Declares lookup of a content resource entity by its stored relative file path.
 */
package com.raltarel.qp.jiql.core.domain.cms;

import com.raltarel.qp.core.domain.Dao;

public interface ContentResourceDao extends Dao<ContentResourceJpa>{
	
	ContentResourceJpa getByFileName(String relativePathToFile);
	
}
