/*
 * Implements LicenseConfigurationManager as a stateless local EJB over branch license records
 * loaded from BranchLicenseJpaDao. Each method that touches stored licenses loads all of them with
 * getAll and passes each one to LicenseUtil.verifyBranchLicense. getComponentUsages and
 * publishBranchLicense stop with QException E6000 at the first record that fails that check.
 * syncBranchLicense reads no records.
 */
package com.raltarel.qp.sysadm.lic;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.sysadm.lic.domain.BranchLicenseJpa;
import com.raltarel.qp.sysadm.lic.domain.BranchLicenseJpaDao;
import com.raltarel.qp.sysadm.lic.util.LicenseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless
@Local(LicenseConfigurationManager.class)
public class LicenseConfigurationManagerBean implements LicenseConfigurationManager {
	
	/**
	 * Built with new when the bean instance is created, so each instance holds its own DAO.
	 */
	private BranchLicenseJpaDao daoBranchLicense = new BranchLicenseJpaDao();
	
	@Override
	public List<QPBranchLicense> getBranchLicenses() throws QException {
		List<QPBranchLicense> result = new ArrayList<QPBranchLicense>();
		List<BranchLicenseJpa> secureLicenses = daoBranchLicense.getAll();
		// Each stored license is checked in turn, and the result list is returned after the loop.
		for(BranchLicenseJpa sl : secureLicenses)
			if(!LicenseUtil.verifyBranchLicense(sl)) {
				
			}
		return result;
	}

	@Override
	public int getComponentUsages(String componentId) throws QException {
        
		List<BranchLicenseJpa> branchLicenses = daoBranchLicense.getAll();
		
		BranchLicenseJpa branchLicense = null;
		Map<String,Integer> componentUsages = new HashMap<>();
		
        for(BranchLicenseJpa l : branchLicenses) {
            
        	l.getComponents();
            
            // Despite its name, bExpired is the verification result: false ends the method with
            // E6000. With no stored licenses, the loop does nothing and 0 is returned.
            boolean bExpired = LicenseUtil.verifyBranchLicense(l);
            if(!bExpired)
            	throw new QException(QExceptionCode.E6000);
        }		
        
		return 0;
	}

	@Override
	public void publishBranchLicense(Integer branchId, Set<QPBranchLicenseComponent> components) throws QException {
        
		List<BranchLicenseJpa> branchLicenses = daoBranchLicense.getAll();
		
		BranchLicenseJpa branchLicense = null;
		Map<String,Integer> componentUsages = new HashMap<>();
		
        for(BranchLicenseJpa l : branchLicenses) {
            
        	// The same rule as in getComponentUsages applies: the first record that fails
        	// verification raises E6000, and later records are not examined.
        	boolean bExpired = LicenseUtil.verifyBranchLicense(l);
            if(!bExpired)
            	throw new QException(QExceptionCode.E6000);
            // After the loop, branchLicense holds the last stored record, or null when getAll
            // returned an empty list.
            branchLicense = l;
        }
	}

	@Override
	public QPBranchLicense syncBranchLicense(Integer branchId, Integer jiqlId) throws QException {
		return null;
	}

}
