package com.raltarel.qp.jiql.core.cm.content;

import com.raltarel.qp.core.domain.cms.AgentContentResourceDTO;
import com.raltarel.qp.core.domain.cms.ContentResourceDTO;
import com.raltarel.qp.core.util.FileUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility class to do path based short hand operations.
 *
 */
public class ContentPathUtil {

    /**
     * Prefixes each entry of the content {@link Set} with the provided relative path.
     *
     * @param content      the file paths to prefix
     * @param relativePath that will be prefixed before the content (eg. journeys/1/ctm/)
     * @return a new {@link Set} with the prefixed, URL decoded paths
     */
    public static Set<String> addRelativePathToContent(Set<String> content, String relativePath) {
        Set<String> paths = new HashSet<String>();
        if (content != null) {
            for (String path : content) {
                // The slash is always inserted, so a relativePath ending in "/" yields a doubled
                // slash that the last step collapses, e.g. "journeys/1/ctm/" and "a.png" give
                // "journeys/1/ctm//a.png", stored as "journeys/1/ctm/a.png".
                path = relativePath + "/" + path;
                path = FileUtil.decodeUrl(path);
                // Slashes are collapsed after decoding. Paths that end up equal merge into one Set
                // entry.
                paths.add(path.replaceAll("//", "/"));
            }
        }
        return paths;
    }

	/**
	 * Converts the supplied {@link ContentResourceDTO}s to their agent
	 * equivalent {@link AgentContentResourceDTO}.
	 *
	 * @param contentResourceFromCentral
	 *            to be converted
	 * @return converted {@link List} of {@link AgentContentResourceDTO}
	 */
	public static List<AgentContentResourceDTO> convertToAgentContentResourceDTOs(List<ContentResourceDTO> contentResourceFromCentral) {
		// A null input list yields an empty list, never null.
		List<AgentContentResourceDTO> ret = new ArrayList<>();
		if (contentResourceFromCentral != null) {
			for (ContentResourceDTO contentResource : contentResourceFromCentral) {
				ret.add(new AgentContentResourceDTO(contentResource));
			}
		}
		return ret;
	}

}
