/*
 * Adapts the LimeSingleton licensing client to the LicenseManager interface, mostly by passing
 * calls straight through, and copies the active license into system parameters. Activation and
 * deactivation stamp the static licensedChanged time and zero the static validationTime before
 * calling the client. They then write or blank the serial, product name and licensee parameters.
 * checkLicense treats validationTime as a once-a-day cache: it runs the state, status and version
 * checks only when more than a day has passed since the last successful run, so zeroing it forces
 * the next call to check again. getLicenseInformation maps per-component client exceptions to
 * LicenseManagerException causes.
 */
package com.raltarel.qp.sysadm.lic;

import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.About;
import com.raltarel.qp.core.lic.LicenseComponentInformation;
import com.raltarel.qp.core.lic.LicenseInformation;
import com.raltarel.qp.core.lic.LicenseManager;
import com.raltarel.qp.core.lic.LicenseManagerException;
import com.raltarel.qp.core.lic.LicenseManagerException.LicenseExceptionCause;
import com.raltarel.qp.core.lic.Version;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.sysadm.lic.singleton.LimeSingleton;
import com.raltarel.qp.sysadm.manager.SystemParameterManager;
import com.lorroro.lime.Component;
import com.lorroro.lime.client.exception.IllegalLicensingStateException;
import com.lorroro.lime.client.exception.InternalLimeError;
import com.lorroro.lime.client.exception.InvalidLicenseType;
import com.lorroro.lime.client.exception.NoLicense;
import com.lorroro.lime.client.exception.NoLimit;
import com.lorroro.lime.client.exception.ServerCommunicationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A bean implementing the LicenseManager local interface.
 * The bean uses LimeSingleton to perform most of the license tasks.
 * LicenseManagerException is thrown when errors occur.
 */
@Stateless
@Local(LicenseManager.class)
public class LicenseManagerBean implements LicenseManager {
	
    public static final String TAG_END_CUSTOMER = "EndCustName";
    public static final String TAG_QUEUES_PER_CAPACITY = "QueuesPerCapacity";
    public static final String TAG_SOFTWARE_VERSION = "SwVer";
    /**
     * Evaluates to 86,400,000 milliseconds and sets the minimum gap between full checks in
     * checkLicense.
     */
    public static final long MILLIS_IN_DAY = 1000l * 60l * 60l * 24l;
    
	private final static Logger log = LoggerFactory.getLogger(LicenseManagerBean.class);
	
	/**
	 * Static, so it is shared by every bean instance. A value of 0 means the next checkLicense
	 * call runs the full checks, because the current time minus 0 is far more than a day.
	 */
	public static long validationTime = 0;
	
	@EJB
	private LimeSingleton limeSingleton;
	
	@EJB
	private SystemParameterManager systemParameterManager;
	
	/**
	 * Set before the client call in activateOnline, activateFromFile and deactivate, so it changes
	 * even when that call throws.
	 */
	public static long licensedChanged = 0;
	
	/** {@inheritDoc} */
	@Override
	public void activateOnline(String licenseSerial) throws LicenseManagerException {
	    
		licensedChanged = System.currentTimeMillis();
	    // Resetting before activateSingle means that even a failed activation makes the next
	    // checkLicense call check again.
	    resetValidationTime();
	    limeSingleton.activateSingle(licenseSerial);
        // Reached only when activateSingle returns without throwing.
        saveLicenseSystemParameters(licenseSerial);
	}

	 /** {@inheritDoc} */
	@Override
	public byte[] generateCustomerFile() throws LicenseManagerException {
	    byte[] output = limeSingleton.activateToFile();
	    // Runs only after activateToFile returns. If that call throws, the daily check timer is
	    // left as it was, and licensedChanged is not touched on either path.
	    resetValidationTime();
	    return output;
	}

	 /** {@inheritDoc} */
	@Override
	public String activateFromFile(byte[] input) throws LicenseManagerException {
	    
	    licensedChanged = System.currentTimeMillis();
	    resetValidationTime();
	    limeSingleton.activateFromFile(input);
	    // The serial is read back from the client because the imported file is the only input.
	    String serial = limeSingleton.getSerial();
	    saveLicenseSystemParameters(serial);
      return serial;
	}

	/**
	 * Writes to the parameter set identified by QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID. A
	 * QException from saving is only logged, so the license activation already done stays in
	 * effect.
	 */
	private void saveLicenseSystemParameters(String serial) throws LicenseManagerException {
	    try {
  	      Map<String, String> values = new HashMap<String, String>();
  	      values.put("license.serial.number", serial);
  	      values.put("license.product.name", getProductName());
  	      values.put("license.licensee.name", getLicensee());
  	      systemParameterManager.saveParameterValues(values, QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID);
	    } catch (QException e) {
	      log.error("Could not update the license information in GeneralParameters");
	    }
	}
	
	/** {@inheritDoc} */
	@Override
	public void deactivate() throws LicenseManagerException {
	    
	    licensedChanged = System.currentTimeMillis();
	    resetValidationTime();
		limeSingleton.deactivate();
        try {
            Map<String, String> values = new HashMap<String, String>();
            // Empty strings overwrite the three values written by saveLicenseSystemParameters.
            values.put("license.serial.number", "");
            values.put("license.product.name", "");
            values.put("license.licensee.name", "");
            systemParameterManager.saveParameterValues(values, QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID);
        } catch (QException e) {
          log.error("Could not update the license information in GeneralParameters");
        }
	}

	private void resetValidationTime() {
        validationTime = 0; // reset timer
	}

	/** {@inheritDoc} */
	@Override
	public int validate() throws LicenseManagerException {
		// A status of 0, or any status with bit 0 set, is accepted by checkLicense.
		return limeSingleton.validate();
	}
	
	 /** {@inheritDoc} */
	@Override
	public void setLockToken(Long token) throws LicenseManagerException {
		limeSingleton.setLockToken(token);
	}

	/** {@inheritDoc} */
	@Override
	public String getSerial() throws LicenseManagerException {
		return limeSingleton.getSerial();
	}

	/** {@inheritDoc} */
	@Override
	public int getState() throws LicenseManagerException {
		return limeSingleton.getState();
	}

	/** {@inheritDoc} */
	@Override
	public Date getExpiryTime() throws LicenseManagerException {
		return limeSingleton.getExpiryTime();
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, String> getTags() throws LicenseManagerException {
		return limeSingleton.getTags();
	}

	/** {@inheritDoc} */
	@Override
	public String[] getComponentIds() throws LicenseManagerException {
		return limeSingleton.getComponentIds();
	}

	/** {@inheritDoc} */
	@Override
	public String getComponentName(String id) throws LicenseManagerException {
		return limeSingleton.getComponentName(id);
	}

	/** {@inheritDoc} */
	@Override
	public void setSerial(String serial) {
		limeSingleton.setSerial(serial);
	}

	/** {@inheritDoc} */
	@Override
	public String getLicensee() throws LicenseManagerException {
		// Returns null when the license carries no EndCustName tag.
		return limeSingleton.getTags().get(TAG_END_CUSTOMER);
	}

	@Override
	public LicenseInformation getLicenseInformation() throws LicenseManagerException {
		LicenseInformation ret = new LicenseInformation();
		try {
		    ret.setSerial(limeSingleton.getSerial());
		    ret.setExpiryDate(limeSingleton.getExpiryTime());
		    ret.setLicensee(limeSingleton.getTags().get(TAG_END_CUSTOMER));
		    String v = limeSingleton.getTags().get(TAG_SOFTWARE_VERSION);
	        // Any Throwable from setMaxVersion, such as a value that does not parse, leaves the
	        // max version null instead of failing the whole call.
	        try {
	            ret.setMaxVersion(v);
	        } catch (Throwable t) {
                ret.setMaxVersion(null);
	        }
		    ret.setProductName(limeSingleton.getProductName());
		    Component[] components = limeSingleton.getComponents();
            ArrayList<LicenseComponentInformation> licenseComponents = new ArrayList<LicenseComponentInformation>();
	        for (Component comp: components) {
	            Integer usageLeft = null;

	            // to throw the intended license exceptions we have to use try/catch for all the exceptions that can be thrown
	            try {
	                // Components that are not installed are left out of the returned list
	                // entirely.
	                if (!comp.isInstalled()) {
	                    continue;
	                }
	                usageLeft = comp.getUsagesLeft();
	            } catch (IllegalLicensingStateException e) {
	                throw new LicenseManagerException(LicenseExceptionCause.ILLEGAL_LICENSING_STATE);
	            } catch (NoLicense e) {
	                throw new LicenseManagerException(LicenseExceptionCause.NO_LICENSE);
	            } catch (NoLimit e) {
	            } catch (InvalidLicenseType e) {
	                // InvalidLicenseType is tolerated only while the client state is 0. In that
	                // case the component is still listed, with a null usage count.
	                if (getState() != 0) {
	                    throw new LicenseManagerException(LicenseExceptionCause.INVALID_LICENSE_TYPE);
	                }
	            } catch (ServerCommunicationException e) {
	                throw new LicenseManagerException(LicenseExceptionCause.SERVER_COMMUNICATION_EXCEPTION);
	            } catch (InternalLimeError e) {
	                throw new LicenseManagerException(LicenseExceptionCause.INTERNAL_LIME_ERROR);
	            }

	            licenseComponents.add(new LicenseComponentInformation(comp.getId(), comp.getName(), usageLeft));
	        }
            ret.setComponents(licenseComponents);
		    
		} catch (LicenseManagerException lme) {
		    // Every LicenseManagerException raised in this block, including those from the serial
		    // and expiry lookups, is tagged with the product name before it is rethrown.
		    lme.setProductName(limeSingleton.getProductName());
		    throw lme;
		}
		return ret;
	}

	@Override
	public boolean isExpired() throws LicenseManagerException {
		return limeSingleton.isExpired();
	}

	@Override
	public boolean isComponentLicensed(String componentId) throws LicenseManagerException {
		return limeSingleton.isComponentLicensed(componentId);
	}

	@Override
	public String getProductName() throws LicenseManagerException {
		return limeSingleton.getProductName();
	}

	@Override
	public int getComponentUsages(String componentId) throws LicenseManagerException {
		return limeSingleton.getComponentUsages(componentId);
	}

	@Override
	public void checkLicense() throws QException {
        
        // validate license at most once a day
        if (System.currentTimeMillis() - validationTime > MILLIS_IN_DAY) {
          
          // 1. check lime error
          try {
            
            // checks if a license is activated
            if (getState() != 3) {
              String msg = "License not activated";
              log.error(msg);
              throw new QException(QExceptionCode.E6003);
            }
            
            // check status (expired etc.)
            int status = validate();
            // Worked example: status 0 passes; status 5 (binary 101) has bit 0 set and passes;
            // status 4 (binary 100) fails with E6004 carrying "4".
            if (status != 0 && (status & 1) == 0) {
              String msg = "License not valid [error=" + status + "]";
              log.error(msg);
              throw new QException(QExceptionCode.E6004, new String[]{Integer.toString(status)});
            }
            
            // check software version
            Map<String, String> tags = getTags();
            Version maxVersion = null;
            // If there are no tags or no SwVer tag, maxVersion stays null and no version cap is
            // applied. A value that cannot be parsed raises E6005 with the raw value.
            if (tags != null) {
                String v = "";
                try {
                    v = tags.get(TAG_SOFTWARE_VERSION);
                    if (v != null) {
                        maxVersion = new Version(v);
                    }
                } catch (Exception e) {
                    log.error("Bad value ['" + v + "'] in license for tag " + TAG_SOFTWARE_VERSION
                            + ". Must be a version in the format major.minor.patch, e.g. 1.7.0. Defaulting to allow all versions.");
                    throw new QException(QExceptionCode.E6005, new String[]{v});
                }
            }
            Version version = null;
            try {
                // The running build's version must parse, or E6006 is raised with the build
                // string.
                version = new Version(About.getBuildVersion());
            } catch (Exception e) {
                log.error("Failed to parse product version ['" + About.getBuildVersion() + "']"
                        + ". Must be a version in the format major.minor.patch, e.g. 1.7.0.");
                throw new QException(QExceptionCode.E6006, new String[]{About.getBuildVersion()});
            }
            // The check fails only when the licensed max version compares below the build version.
            // For example, a cap that compares lower than the build raises E6007 with the build
            // version first and the cap second, while an equal version passes.
            if (maxVersion != null && maxVersion.compareTo(version) < 0) {
                String reason = "No valid license. License allows max version [" + maxVersion + "], product version is [" + version
                        + "]";
                log.error(reason);
                throw new QException(QExceptionCode.E6007, new String[]{version.toString(), maxVersion.toString()});
            }
          } catch (LicenseManagerException e) {
            // A NO_LICENSE cause maps to E6008. Every other client cause maps to E6000 with the
            // cause name as its argument.
            if (e.getLicenceExceptionCause() == LicenseExceptionCause.NO_LICENSE) {
              String msg = "No license exists";
              log.error(msg);
              throw new QException(QExceptionCode.E6008);
            }
            log.error("Error when checking license", e);
            throw new QException(QExceptionCode.E6000, new String[]{e.getLicenceExceptionCause().name()});
          }
          // The timestamp is set only after every check passes, so any exception above leaves it
          // unchanged and the next call checks again.
          validationTime = System.currentTimeMillis();
        }
	}
	
}
