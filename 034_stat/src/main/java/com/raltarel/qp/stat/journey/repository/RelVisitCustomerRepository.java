package com.raltarel.qp.stat.journey.repository;

import com.raltarel.qp.stat.journey.dao.RelVisitCustomerDAO;
import com.raltarel.qp.stat.journey.dto.RelVisitCustomer;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RelVisitCustomerRepository {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private RelVisitCustomerDAO relVisitCustomerDAO;

    @Autowired
    public RelVisitCustomerRepository(RelVisitCustomerDAO relVisitCustomerDAO) {
        this.relVisitCustomerDAO = relVisitCustomerDAO;
    }

    /**
     * Gets a visit customer referred by a visit key and a customer id from the DB or creates it if not present.
     *
     * @param relVisitCustomer identifies the visit customer
     * @return the retrieved or created visit customer
     */
    public RelVisitCustomer getOrCreateVisitCustomer(RelVisitCustomer relVisitCustomer) {
        validateDimVisitCustomer(relVisitCustomer);
        final RelVisitCustomer _visitCustomer = getVisitCustomer(relVisitCustomer);
        if (_visitCustomer != null) {
            return _visitCustomer;
        }
        return relVisitCustomerDAO.insert(relVisitCustomer);
    }

    /**
     * This does nothing when no row matches. The argument, not the loaded row, is passed to
     * delete.
     */
    public void deleteVisitCustomer(RelVisitCustomer relVisitCustomer) {
        validateDimVisitCustomer(relVisitCustomer);
        final RelVisitCustomer _visitCustomer = getVisitCustomer(relVisitCustomer);
        if (_visitCustomer != null) {
            relVisitCustomerDAO.delete(relVisitCustomer);
        }
    }

    /**
     * Gets a visit customer referred by a visit key and a customer id from the DB.
     */
    private RelVisitCustomer getVisitCustomer(RelVisitCustomer relVisitCustomer) {
        // Returns null when no row matches, and logs that only at debug level.
        final RelVisitCustomer res = relVisitCustomerDAO.getVisitCustomer(relVisitCustomer);
        if(res==null) {
            logger.debug("No relVisitCustomer found for visit {} and customer {} in DB", relVisitCustomer.getVisitKey(), relVisitCustomer.getCustomerId());
        }
        return res;
    }

    private void validateDimVisitCustomer(RelVisitCustomer relVisitCustomer) {

        // A visit key and a customer id are both required, because the lookup matches on that
        // pair.
        if(relVisitCustomer == null)
            throw new ValidationException("visit customer must not be null");
        if(relVisitCustomer.getVisitKey() == null)
            throw new ValidationException("visit key must not be null");
        if(relVisitCustomer.getCustomerId() == null)
            throw new ValidationException("customer id must not be null");

    }
}
