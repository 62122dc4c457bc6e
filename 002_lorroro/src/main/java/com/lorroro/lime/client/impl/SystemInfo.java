package com.lorroro.lime.client.impl;

import com.lorroro.lime.client.impl.hardware.JniHandlerFactory;
import com.lorroro.lime.client.impl.hardware.JniHandlerInterface;
import com.lorroro.lime.client.impl.storage.StorageHandler;
import com.lorroro.lime.client.impl.utils.LimeLogger;

/**
 * This class represents one installation of LiME system. See inline comments for details
 */
public class SystemInfo {
    /**
     * The hardware signature of the current system, computed from all hardware
     * components.
     */
    public long systemSignature;
    /**
     * INSTALLATION HARDWARE COMPONENTS: this are the initial values of the hardware
     * components as reported by the local client installation.
     */
    public long installSystemSignature;
    /**
     * The install component fields are longs but are only ever filled from int hardware values, so
     * comparisons in check widen the current int value to long before testing.
     */
    public long installCpuSignature;
    public long installHddSignature;
    public long installNicSignature;
    public long installMainBoardSignature;
    public long installOsSignature;

    /**
     * default constructor used to get system signature
     */
    public SystemInfo() {
        // With true, the current hardware also becomes the install signature, so a fresh instance
        // always passes the first equality test in check.
        generateSystemSignature(true);
    }

    /**
     * this constructor is used to create an instance with a given hardware signature
     *
     * @param installSystemSignature     installation signature.
     * @param installCpuSignature        CPU signature
     * @param installHddSignature        Hard drive signature.
     * @param installNicSignature        Network card signature.
     * @param installMainBoardSignature  main board signature
     * @param installOsSignature         operation system signature
     */
    public SystemInfo(long installSystemSignature, long installCpuSignature,
                      long installHddSignature, long installNicSignature,
                      long installMainBoardSignature, long installOsSignature) {
        // set the values of the parameters
        this.installSystemSignature = installSystemSignature;
        this.installCpuSignature = installCpuSignature;
        this.installHddSignature = installHddSignature;
        this.installNicSignature = installNicSignature;
        this.installMainBoardSignature = installMainBoardSignature;
        this.installOsSignature = installOsSignature;

        // generate signature without setting fields is done by passing "false"
        generateSystemSignature(false);
    }

    /**
     * This function saves the installation system signature
     *
     * @param stor stoage handler
     * @throws StorageException on storage error
     */
    public void save(StorageHandler stor) throws StorageException {
        stor.beginItem("systeminfo");
        stor.addItem("system", Long.toString(this.installSystemSignature));
        stor.addItem("cpu", Long.toString(this.installCpuSignature));
        stor.addItem("hdd", Long.toString(this.installHddSignature));
        stor.addItem("nic", Long.toString(this.installNicSignature));
        stor.addItem("mainboard", Long.toString(this.installMainBoardSignature));
        stor.addItem("os", Long.toString(this.installOsSignature));
        stor.endItem();
    }

    /**
     * This function is used to check the license file against the current system
     * signature
     *
     * @param config pointer to Confige object.
     * @return is true if system is ok
     */
    public boolean check(Config config) {
        // An equal combined signature skips all per-component comparison and leaves the install
        // signatures as they are.
        if (this.installSystemSignature == this.systemSignature) {
            // if same system signature, return true;
            return true;
        }

        // get configuration binding settings.
        HardwareBind configBind = config.hardwareBind;

        // check to see if there is no binding; return ok.
        if (configBind.equals(HardwareBind.None)) {
            // None accepts any hardware and leaves the install signatures untouched.
            return true;
        }

        // get hardware signature for comparison in array form
        int[] hardwareSignatureArray = this.getSystemSignatureArray();
        // Only the first five entries are logged and used. The fallback array holds ten.
        LimeLogger.debug("got hardware signature " + hardwareSignatureArray[0] + "," +
                hardwareSignatureArray[1] + "," + hardwareSignatureArray[2] + "," +
                hardwareSignatureArray[3] + "," + hardwareSignatureArray[4]);
        // get individual changed entities regarding the hardware
        int currentCpuSignature = hardwareSignatureArray[0];
        int currentHddSignature = hardwareSignatureArray[1];
        // The array order is cpu, hdd, mainboard, nic, os, with mainboard before nic, while
        // setInstallSignatures takes nic before mainboard.
        int currentMainBoardSignature = hardwareSignatureArray[2];
        int currentNicSignature = hardwareSignatureArray[3];
        int currentOsSignature = hardwareSignatureArray[4];


        // boolean indicating whether or not cpu signature is changed.
        boolean isCpuChanged = (currentCpuSignature != this.installCpuSignature);
        // is Hard disk signature is changed.
        boolean isHddChanged = (currentHddSignature != this.installHddSignature);
        // true if network card is changed.
        boolean isNicChanged = (currentNicSignature != this.installNicSignature);
        // true if mainboard is changed
        boolean isMainboardChanged = (currentMainBoardSignature != this.installMainBoardSignature);
        // true of OS is chnages
        boolean isOsChanged = (currentOsSignature != this.installOsSignature);

        // number of changed Items
        int numChangedItems = 0;

        // The count ranges from 0 to 5 and is used only by the One to Five bindings.
        if (isCpuChanged)
            numChangedItems++;
        if (isHddChanged)
            numChangedItems++;
        if (isNicChanged)
            numChangedItems++;
        if (isMainboardChanged)
            numChangedItems++;
        if (isOsChanged)
            numChangedItems++;

        // find type of binding.
        if (configBind.equals(HardwareBind.Hard)) {
            // Hard accepts only when the whole system signature matched above, so any component
            // change is rejected here.
            return false;
        }
        else if (configBind.equals(HardwareBind.OnlyCpu)) {
            // Each accepted check replaces the install signatures with the current ones, so later
            // checks compare against this new baseline and save persists it. Changes within the
            // allowed limit can therefore add up over several checks.
            if (isCpuChanged == false) {
                // set the install signature to the new signatures
                this.setInstallSignatures(this.systemSignature,
                        currentCpuSignature,
                        currentHddSignature,
                        currentNicSignature,
                        currentMainBoardSignature,
                        currentOsSignature);
                return true;
            }
        }
        else if (configBind.equals(HardwareBind.OnlyHdd)) {
            if (isHddChanged == false) {
                // set the install signature to the new signatures
                this.setInstallSignatures(this.systemSignature,
                        currentCpuSignature,
                        currentHddSignature,
                        currentNicSignature,
                        currentMainBoardSignature,
                        currentOsSignature);
                return true;
            }
        }
        else if (configBind.equals(HardwareBind.OnlyNic)) {
            if (isNicChanged == false) {
                // set the install signature to the new signatures
                this.setInstallSignatures(this.systemSignature,
                        currentCpuSignature,
                        currentHddSignature,
                        currentNicSignature,
                        currentMainBoardSignature,
                        currentOsSignature);
                return true;
            }
        }
        else if (configBind.equals(HardwareBind.OnlyMainboard)) {
            if (isMainboardChanged == false) {
                // set the install signature to the new signatures
                this.setInstallSignatures(this.systemSignature,
                        currentCpuSignature,
                        currentHddSignature,
                        currentNicSignature,
                        currentMainBoardSignature,
                        currentOsSignature);
                return true;
            }
        }
        else if (configBind.equals(HardwareBind.OnlyOS)) {
            if (isOsChanged == false) {
                // set the install signature to the new signatures
                this.setInstallSignatures(this.systemSignature,
                        currentCpuSignature,
                        currentHddSignature,
                        currentNicSignature,
                        currentMainBoardSignature,
                        currentOsSignature);
                return true;
            }
        }
        else if (configBind.equals(HardwareBind.One)) {
            // The count rules allow up to N changed components. For example, a new disk plus a new
            // network card gives 2, which One rejects and Two accepts.
            if (numChangedItems <= 1) {
                // set the install signature to the new signatures
                this.setInstallSignatures(this.systemSignature,
                        currentCpuSignature,
                        currentHddSignature,
                        currentNicSignature,
                        currentMainBoardSignature,
                        currentOsSignature);
                return true;
            }
        }
        else if (configBind.equals(HardwareBind.Two)) {
            if (numChangedItems <= 2) {
                // set the install signature to the new signatures
                this.setInstallSignatures(this.systemSignature,
                        currentCpuSignature,
                        currentHddSignature,
                        currentNicSignature,
                        currentMainBoardSignature,
                        currentOsSignature);
                return true;
            }
        }
        else if (configBind.equals(HardwareBind.Three)) {
            if (numChangedItems <= 3) {
                // set the install signature to the new signatures
                this.setInstallSignatures(this.systemSignature,
                        currentCpuSignature,
                        currentHddSignature,
                        currentNicSignature,
                        currentMainBoardSignature,
                        currentOsSignature);
                return true;
            }
        }
        else if (configBind.equals(HardwareBind.Four)) {
            if (numChangedItems <= 4) {
                // set the install signature to the new signatures
                this.setInstallSignatures(this.systemSignature,
                        currentCpuSignature,
                        currentHddSignature,
                        currentNicSignature,
                        currentMainBoardSignature,
                        currentOsSignature);
                return true;
            }
        }
        else if (configBind.equals(HardwareBind.Five)) {
            // At most five components are counted, so Five always accepts.
            if (numChangedItems <= 5) {
                // set the install signature to the new signatures
                this.setInstallSignatures(this.systemSignature,
                        currentCpuSignature,
                        currentHddSignature,
                        currentNicSignature,
                        currentMainBoardSignature,
                        currentOsSignature);
                return true;
            }
        }
        else {
            // This is reached only for a binding value not handled above. The message carries the
            // change count, not the binding.
            throw new IllegalStateException("Unexpected value for numChanged: " + numChangedItems);
        }
        // This is reached when the chosen binding's condition failed. No install signature is
        // changed.
        return false;
    }

    /**
     * This function generates the system signature.
     *
     * @param isDeclaration whether the install signatures are also set to the current hardware
     */
    private void generateSystemSignature(boolean isDeclaration) {
        int currentCpuSignature = 0;
        int currentHddSignature = 0;
        int currentMainboardSignature = 0;
        int currentNicSignature = 0;
        int currentOsSignature = 0;

        // get hardware signature for comparison in array form
        int[] currentHardwareSigArray = this.getSystemSignatureArray();

        // get individual changed entities regrading the hardware
        currentCpuSignature = currentHardwareSigArray[0];
        currentHddSignature = currentHardwareSigArray[1];
        currentMainboardSignature = currentHardwareSigArray[2];
        currentNicSignature = currentHardwareSigArray[3];
        currentOsSignature = currentHardwareSigArray[4];

        // calculate bitwise xor of all components to get the system signaute.
        this.systemSignature = (currentCpuSignature ^ currentHddSignature);
        this.systemSignature ^= currentNicSignature;
        this.systemSignature ^= currentMainboardSignature;
        this.systemSignature ^= currentOsSignature;

        // set the system signature as a positive number.
        this.systemSignature = Math.abs(this.systemSignature);

        // This is true only from the default constructor. The other constructor keeps the install
        // signatures it was given.
        if (isDeclaration) {
            // set the install signatures to the current hardware signatures
            setInstallSignatures(this.systemSignature,
                    currentCpuSignature, currentHddSignature,
                    currentNicSignature, currentMainboardSignature,
                    currentOsSignature);
        }
    }

    /**
     * Callers read indices 0 to 4, so a native result must have at least five entries.
     */
    private int[] getSystemSignatureArray() {
        int[] hardwareSignature;
        LimeLogger.debug("getting hardware signature");
        // get the signature from jni libraries to check for hardware binding.
        JniHandlerInterface jniHandler = JniHandlerFactory.getInstance();
        hardwareSignature = jniHandler.getAllSig();
        // If the native call gives no data, only cpu and os are derived from JVM properties and
        // the other components stay 0. String.hashCode is fixed by the language, so the same
        // property text always gives the same value.
        if ((hardwareSignature == null)) {
            // allocate memory for the hardware signature.
            hardwareSignature = new int[10];
            // on error, fall back to the cpu instruction set and operating system name
            String versionString = System.getProperty("sun.cpu.isalist", "defaultCPU");
            hardwareSignature[0] = versionString.hashCode();
            versionString = System.getProperty("os.name", "defaultOS");
            hardwareSignature[4] = versionString.hashCode();
        }
        return hardwareSignature;
    }

    /**
     * The parameter order is cpu, hdd, nic, mainboard, os.
     */
    private void setInstallSignatures(long systemSignature, int cpuSig, int hddSig, int nicSig, int mbSig, int osSig) {
        this.installSystemSignature = systemSignature;
        this.installCpuSignature = cpuSig;
        this.installHddSignature = hddSig;
        this.installNicSignature = nicSig;
        this.installMainBoardSignature = mbSig;
        this.installOsSignature = osSig;
    }
} // end SystemInfo
