package com.raltarel.qp.core.aaa;

/**
 * An LDAP group
 */
public class LdapGroup
{
	/**
	 * The name is the key used to look up a group's mapping; the DN is carried along but not used
	 * for that lookup.
	 */
	private String name;
    private String DN;

    /**
	 * Constructor
	 */
	public LdapGroup()
	{ }
	
	/**
	 * Constructor
	 */
	public LdapGroup(String name, String DN)
	{
		this.name = name;
        this.DN = DN;
	}
	
	/**
	 * Get name
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Set name
	 */
	public void setName(String name)
	{
		this.name = name;
	}

    /**
     * Get DN
     */
    public String getDN()
    {
        return DN;
    }

    /**
     * Set DN
     */
    public void setDN(String DN)
    {
        this.DN = DN;
    }

    /**
	 * Get a string representation
	 */
	@Override
	public String toString()
	{
		return "LdapGroup{" +
				"name='" + name + '\'' +
                ", DN='" + DN + '\'' + '}';
	}
}
