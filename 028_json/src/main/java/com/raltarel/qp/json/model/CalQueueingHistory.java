package com.raltarel.qp.json.model;

/**
 * 
 * CalQueueingHistory is the bean object for a single entry on the output of a QueueingHistory appointment history call 
 * <p> 
 * This class is plain old Java Object (POJO)
 *
 */
public class CalQueueingHistory {

    /**
     * Every text field up to the time fields starts as an empty string, so its getter returns ""
     * rather than null until a setter stores another value.
     */
    private String ticket = "";
    private String queue = "";
    private String service = "";
    private String delService = "";
    private String outcome = "";
    private String workstation = "";
    private String user = "";
    private String notes = "";
    /**
     * The three time fields start at -1 and keep it until set; nothing here checks the value or
     * its unit.
     */
    private int entered = -1;
    private int called = -1;
    private int finished = -1;
    /**
     * From here on, fields take Java defaults: the four strings are null and transactionId and
     * nrRecycled are 0 until set.
     */
    private String visitOutcome; //Standard outcome of the visit
    private int transactionId;
    private String entryPoint;
    private String mark;
    private String delServiceOutcome; //Standard outcome of the delivering service
    private int nrRecycled;

    /**
     * Setters store the value as given, null included, so passing null replaces the empty-string
     * default.
     */
    public void setTicket(String ticket) {
	this.ticket = ticket;
    }

    public String getTicket() {
	return this.ticket;
    }

    public void setQueue(String queue) {
	this.queue = queue;
    }

    public String getQueue() {
	return this.queue;
    }

    public void setService(String service) {
	this.service = service;
    }

    public String getService() {
	return this.service;
    }

    public void setDelService(String delService) {
	this.delService = delService;
    }

    public String getDelService() {
	return this.delService;
    }

    public void setOutcome(String outcome) {
	this.outcome = outcome;
    }

    public String getOutcome() {
	return this.outcome;
    }

    public void setWorkstation(String workstation) {
	this.workstation = workstation;
    }

    public String getWorkstation() {
	return this.workstation;
    }

    public void setUser(String user) {
	this.user = user;
    }

    public String getUser() {
	return this.user;
    }

    public void setNotes(String notes) {
	this.notes = notes;
    }

    public String getNotes() {
	return this.notes;
    }

    /**
     * These setters enforce no order between entered, called and finished.
     */
    public void setEntered(int entered) {
	this.entered = entered;
    }

    public int getEntered() {
	return this.entered;
    }

    public void setCalled(int called) {
	this.called = called;
    }

    public int getCalled() {
	return this.called;
    }

    public void setFinished(int finished) {
	this.finished = finished;
    }

    public int getFinished() {
	return this.finished;
    }

	/**
	 * @return the visitOutcome
	 */
	public String getVisitOutcome() {
		return visitOutcome;
	}

	/**
	 * @param visitOutcome the visitOutcome to set
	 */
	public void setVisitOutcome(String visitOutcome) {
		this.visitOutcome = visitOutcome;
	}

	public int getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(int transactionId) {
		this.transactionId = transactionId;
	}

	public String getEntryPoint() {
		return entryPoint;
	}

	public void setEntryPoint(String entryPoint) {
		this.entryPoint = entryPoint;
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	/**
	 * @return the delServiceOutcome
	 */
	public String getDelServiceOutcome() {
		return delServiceOutcome;
	}

	/**
	 * @param delServiceOutcome the delServiceOutcome to set
	 */
	public void setDelServiceOutcome(String delServiceOutcome) {
		this.delServiceOutcome = delServiceOutcome;
	}

	/**
	 * @return the nrRecycled
	 */
	public int getNrRecycled()
	{
		return nrRecycled;
	}

	/**
	 * @param nrRecycled the nrRecycled to set
	 */
	public void setNrRecycled(int nrRecycled)
	{
		this.nrRecycled = nrRecycled;
	}
}
