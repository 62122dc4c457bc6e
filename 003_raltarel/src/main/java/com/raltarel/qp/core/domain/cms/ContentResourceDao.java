package com.raltarel.qp.core.domain.cms;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Set;

import javax.ejb.Local;

/**
 * Local EJB view over content resources, which are keyed by their path relative to the content
 * base directory. Lookups by several paths or by file type return an empty list, not null, when
 * the input set is null or empty.
 */
@Local
public interface ContentResourceDao extends Dao<ContentResourceJpa> {
    /**
     * @param relativePathToFile
     *            specifies the relative path to the file, not including the
     *            base absolute path
     * @return a ContentResourceJpa object or null if no object matched relativePathToFile
     * @throws QException
     *             if something goes wrong with DB connection or query
     */
    ContentResourceJpa getByFileName(String relativePathToFile) throws QException;

    /*
     * @param filePaths specifies the set of relative paths to file, not including the base absolute path to return
     *
     * @return Returns the list of content resources matching with the file paths specified in the parameter.
     */
    List<ContentResourceJpa> getByFileNames(Set<String> filePaths) throws QException;
    
    /*
	 * @param fileTypes
	 * 			specifies the set of supported file types to return
	 * @return Returns the list of content resources matching by file extension
	 */
    List<ContentResourceJpa> getByFileTypes(Set<String> fileTypes) throws QException;
	
    /**
     * Delete all ContentResources which have the given relativePathToFiles as parent folder
     *
     * @param relativePathToFiles
     *            The parent folder for the files to delete
     */
    void deleteByDirectory(String relativePathToFiles) throws QException;
    
    /**
     * Save ContentResourceJpa
     *
     * @return ContentResourceJpa
     */
    ContentResourceJpa saveContentResource(ContentResourceJpa contentResource);
}
