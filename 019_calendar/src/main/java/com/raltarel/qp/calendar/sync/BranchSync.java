/*
 * Pulls the branch list from Orchestra and upserts each branch into the local store. A branch is
 * matched first by QP id. If it is not found (E141), it is matched by name and relinked, or else
 * created. mergeBranchFromQPBranchInformation overwrites the QP id, name, time zone, address and
 * coordinates from the remote branch parameters. A CalException outside the per-branch lookup ends
 * the run and is only printed.
 */
package com.raltarel.qp.calendar.sync;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;
import com.raltarel.qp.calendar.dao.BranchDao;
import com.raltarel.qp.calendar.model.Branch;
import com.raltarel.qp.calendar.rest.client.AppointmentClient;
import com.raltarel.qp.calendar.rest.client.model.QPBranchInformation;
import com.raltarel.qp.calendar.rest.client.model.QPBranchParameterDTO;
import com.raltarel.qp.calendar.rest.client.model.QPTinyBranch;

import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class BranchSync {
	
	private static final Logger log = LoggerFactory.getLogger(BranchSync.class);
	
	@Autowired
	BranchDao branchDao;
	
	@Autowired
	@Qualifier("appointmentServiceClient")
	AppointmentClient appointmentServiceClient;
	
	/**
	 * Client init sits outside the try, so its failure reaches the caller. Per-branch exceptions
	 * with codes other than E141 are ignored and the loop moves on. A failure inside the E141
	 * branch, however, escapes to the outer catch and ends the whole run.
	 */
	public void sync() throws CalException  {
		if (!appointmentServiceClient.isInitialized()) {
			appointmentServiceClient.init();
		}
		// First, we need to get all branches
		List<QPTinyBranch> branches;
		try {
			branches = appointmentServiceClient.getBranches();

			// Now iterate each branch
			for (QPTinyBranch tb : branches) {
				try {
					Branch branch = branchDao.findByQpId(tb.getId());

					QPBranchInformation bi = appointmentServiceClient.getBranch(tb.getId());

					mergeBranchFromQPBranchInformation(bi, branch);

					branchDao.update(branch);
				} catch (CalException e) {
					if (e.getCalExceptionCode() == CalExceptionCode.E141) { // no such entity
						// Now we will have to update it, possibly based on its name
						QPBranchInformation bi = appointmentServiceClient.getBranch(tb.getId());
						// A null result means no local branch has that name, so a new one is
						// created.
						Branch dbBranch = branchDao.findByName(bi.getName());											
						if (dbBranch == null) {
							Branch branch = new Branch();
							mergeBranchFromQPBranchInformation(bi, branch);
							branchDao.create(branch);
						} else {
							dbBranch.setQpId(bi.getId());
							mergeBranchFromQPBranchInformation(bi, dbBranch);
							branchDao.update(dbBranch);
						}
					}  
				}
			}
		} catch (CalException e) {
			e.printStackTrace();
		}
	}
	
	private void mergeBranchFromQPBranchInformation(QPBranchInformation bi, Branch branch) {
		branch.setQpId(bi.getId());
		branch.setName(bi.getName());

		mergeTimeZoneInfo(bi, branch);
		// A key missing from the parameters yields null, and that null is passed to the setter.
		branch.setAddressLine1(getBranchParameter("label.address1", 
				bi.getBranchParameters()));
		branch.setAddressLine2(getBranchParameter("label.address2", 
				bi.getBranchParameters()) );
		branch.setAddressCity( getBranchParameter("label.city", 
				bi.getBranchParameters()));
		branch.setAddressZip(getBranchParameter("label.postcode", 
				bi.getBranchParameters()) );
		branch.setAddressCountry( getBranchParameter("label.country", 
				bi.getBranchParameters()));

		String latStr = getBranchParameter("label.latitude", bi.getBranchParameters());
		String lonStr = getBranchParameter("label.longitude", bi.getBranchParameters());
		// An empty or non-numeric value is logged and leaves the coordinates from there on as they
		// were, so this branch and the ones after it still sync.
		try {
			if (latStr != null) {
				branch.setLatitude(Double.parseDouble(latStr));
			}
			if (lonStr != null) {
				branch.setLongitude(Double.parseDouble(lonStr));
			}
		} catch (NumberFormatException e) {
			log.error("Could not parse latitude {} or longitude {} of branch {}. Message: {}", latStr, lonStr, bi.getName(), e.getMessage());
		}
	}

	/**
	 * Any exception from setTimeZone makes the branch fall back to the JVM default zone id.
	 */
	private void mergeTimeZoneInfo(QPBranchInformation bi, Branch branch) {
	    try {
	        branch.setTimeZone(bi.getTimeZoneID());
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
            	log.error("Could not parse time zone {} into TimeZone object. " +
            			"Defaulting to system default. Message: {}", bi.getTimeZoneID(), e.getMessage());
            }
            
			branch.setTimeZone(TimeZone.getDefault().getID());
        }

	}
	
	/**
	 * Scans linearly and returns the value of the first exact, case-sensitive key match, or null
	 * if none matches.
	 */
	private String getBranchParameter(String key, Set<QPBranchParameterDTO> params) {
		for (QPBranchParameterDTO dto: params) {
			if (dto.getKey().equals(key)) {
				return dto.getValue();
			}
		}
		return null;
	}
	
}
