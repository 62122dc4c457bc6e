/*
 * Translates old identifiers to new ones during an import. The pairs come from two parallel lists
 * matched by index, or the mapper starts empty. Keys are held in a TreeMap, so they must be
 * mutually comparable and the key set is sorted. getNewId throws E1002 for any old id that has no
 * pair.
 */
package com.raltarel.qp.core.export;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holder class of the structure of old to new identifiers.
 */
public class ExportIdMapper<I> {
    /**
     * A TreeMap with natural ordering: getKeySet returns the keys in ascending order, and a null
     * key throws NullPointerException rather than QException.
     */
    private Map<I, I> oldToNewIdentifer;


    public ExportIdMapper() {
        this.oldToNewIdentifer = new TreeMap<I, I>();
    }

    /**
     * Both lists are validated before the map exists, so a size mismatch leaves no partly built
     * mapper.
     */
    public ExportIdMapper(List<I> oldIdentifers, List<I> newIdentifers) throws QException {
        verifyIdentifiersLength(oldIdentifers, newIdentifers);
        this.oldToNewIdentifer = new TreeMap<>();
        setExportMap(oldIdentifers, newIdentifers);
    }

    /**
     * Duplicate old ids keep the pair with the higher index: old [1, 1] with new [5, 7] gives 1 →
     * 7.
     */
    private void setExportMap(List<I> oldIdentifers, List<I> newIdentifers) {
        for (int i = 0; i < oldIdentifers.size(); i++) {
            oldToNewIdentifer.put(oldIdentifers.get(i), newIdentifers.get(i));
        }
    }

    private void verifyIdentifiersLength(List<I> oldIdentifiers, List<I> newIdentifiers) throws QException {
        if (oldIdentifiers == null) {
            throw new QException(QExceptionCode.E1002, new String[]{"Old identifers not set."});
        }
        if (newIdentifiers == null) {
            throw new QException(QExceptionCode.E1002, new String[]{"New identifiers not set."});
        }
        if (oldIdentifiers.size() != newIdentifiers.size()) {
            throw new QException(QExceptionCode.E1002, new String[]{"Old identifers does not match size of new identifers."});
        }
    }

    /**
     * Unknown ids are rejected rather than passed through, so every id being translated needs a
     * pair.
     */
    public I getNewId(I oldId) throws QException {
        if (oldToNewIdentifer.containsKey(oldId)) {
            return oldToNewIdentifer.get(oldId);
        }
        // Exception if no rule for old id.
        StringBuffer message = new StringBuffer("Old id \"").append(oldId).append("\" missing.");
        throw new QException(QExceptionCode.E1002, new String[]{message.toString()});
    }

    public Set<I> getKeySet() {
        return oldToNewIdentifer.keySet();
    }

    /**
     * Checks whether the map of old id to new id is empty
     */
    public boolean isEmpty(){
        return oldToNewIdentifer.keySet().isEmpty();
    }

}
