package qa.com.qtel.xmlns.qef.common.commontypes;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _AddressLine2_QNAME = new QName(
            "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", "AddressLine2");
    private final static QName _AddressLine3_QNAME = new QName(
            "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", "AddressLine3");
    private final static QName _AddressLine1_QNAME = new QName(
            "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", "AddressLine1");
    private final static QName _AddressLine4_QNAME = new QName(
            "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", "AddressLine4");
    private final static QName _HolderName_QNAME = new QName(
            "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", "HolderName");
    private final static QName _FinancialInfo_QNAME = new QName(
            "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", "FinancialInfo");
    private final static QName _EndDate_QNAME = new QName(
            "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", "EndDate");
    private final static QName _Name_QNAME = new QName(
            "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", "Name");
    private final static QName _ExpiryDate_QNAME = new QName(
            "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", "ExpiryDate");
    private final static QName _ContactStartDate_QNAME = new QName(
            "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes",
            "ContactStartDate");
    private final static QName _Number_QNAME = new QName(
            "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", "Number");
    private final static QName _Value_QNAME = new QName(
            "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", "Value");
    private final static QName _StartDate_QNAME = new QName(
            "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", "StartDate");
    private final static QName _SecureCode_QNAME = new QName(
            "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", "SecureCode");
    private final static QName _OldValue_QNAME = new QName(
            "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", "OldValue");
    private final static QName _Type_QNAME = new QName(
            "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", "Type");
    
    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package:
     * qa.com.qtel.xmlns.qef.common.commontypes
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Product }
     */
    public Product createProduct() {
        // Every create method returns a new, empty object. Nothing is cached or shared between
        // calls, so the caller owns the result.
        return new Product();
    }

    /**
     * Create an instance of {@link CustomerData }
     */
    public CustomerData createCustomerData() {
        return new CustomerData();
    }

    /**
     * Create an instance of {@link Product.EventType }
     */
    public Product.EventType createProductEventType() {
        // A nested class gets a method named after its whole path, so Product.EventType becomes
        // createProductEventType. This keeps method names unique across nested types.
        return new Product.EventType();
    }

    /**
     * Create an instance of {@link AttributeField }
     */
    public AttributeField createAttributeField() {
        return new AttributeField();
    }

    /**
     * Create an instance of {@link Account }
     */
    public Account createAccount() {
        return new Account();
    }

    /**
     * Create an instance of {@link CreditClassification }
     */
    public CreditClassification createCreditClassification() {
        return new CreditClassification();
    }

    /**
     * Create an instance of {@link Billing }
     */
    public Billing createBilling() {
        return new Billing();
    }

    /**
     * Create an instance of {@link BankAccount }
     */
    public BankAccount createBankAccount() {
        return new BankAccount();
    }

    /**
     * Create an instance of {@link PaymentMethod }
     */
    public PaymentMethod createPaymentMethod() {
        return new PaymentMethod();
    }

    /**
     * Create an instance of {@link Contact }
     */
    public Contact createContact() {
        return new Contact();
    }

    /**
     * Create an instance of {@link TeleContact }
     */
    public TeleContact createTeleContact() {
        return new TeleContact();
    }

    /**
     * Create an instance of {@link Address }
     */
    public Address createAddress() {
        return new Address();
    }

    /**
     * Create an instance of {@link OtherCountry }
     */
    public OtherCountry createOtherCountry() {
        return new OtherCountry();
    }

    /**
     * Create an instance of {@link QatarFormat }
     */
    public QatarFormat createQatarFormat() {
        return new QatarFormat();
    }

    /**
     * Create an instance of {@link Relationship }
     */
    public Relationship createRelationship() {
        return new Relationship();
    }

    /**
     * Create an instance of {@link Product.Contract }
     */
    public Product.Contract createProductContract() {
        return new Product.Contract();
    }

    /**
     * Create an instance of {@link Product.Attribute }
     */
    public Product.Attribute createProductAttribute() {
        return new Product.Attribute();
    }

    /**
     * Create an instance of {@link Product.BillingTariff }
     */
    public Product.BillingTariff createProductBillingTariff() {
        return new Product.BillingTariff();
    }

    /**
     * Create an instance of {@link Organization }
     */
    public Organization createOrganization() {
        return new Organization();
    }

    /**
     * Create an instance of {@link Property }
     */
    public Property createProperty() {
        return new Property();
    }

    /**
     * Create an instance of {@link CreditCard }
     */
    public CreditCard createCreditCard() {
        return new CreditCard();
    }

    /**
     * Create an instance of {@link Payment }
     */
    public Payment createPayment() {
        return new Payment();
    }

    /**
     * Create an instance of {@link PaymentV1 }
     */
    public PaymentV1 createPaymentV1() {
        return new PaymentV1();
    }

    /**
     * Create an instance of {@link Classification }
     */
    public Classification createClassification() {
        return new Classification();
    }

    /**
     * Create an instance of {@link CustomerData.ContactInfo }
     */
    public CustomerData.ContactInfo createCustomerDataContactInfo() {
        return new CustomerData.ContactInfo();
    }

    /**
     * Create an instance of {@link Parameter }
     */
    public Parameter createParameter() {
        return new Parameter();
    }

    /**
     * Create an instance of {@link Customer }
     */
    public Customer createCustomer() {
        return new Customer();
    }

    /**
     * Create an instance of {@link CustType }
     */
    public CustType createCustType() {
        return new CustType();
    }

    /**
     * Create an instance of {@link Person }
     */
    public Person createPerson() {
        return new Person();
    }

    /**
     * Create an instance of {@link FinancialInfo }
     */
    public FinancialInfo createFinancialInfo() {
        return new FinancialInfo();
    }

    /**
     * Create an instance of {@link AttributeFields }
     */
    public AttributeFields createAttributeFields() {
        return new AttributeFields();
    }

    /**
     * Create an instance of {@link Product.EventType.EventSource }
     */
    public Product.EventType.EventSource createProductEventTypeEventSource() {
        return new Product.EventType.EventSource();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code
     * >}
     */
    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", name = "AddressLine2")
    public JAXBElement<String> createAddressLine2(String value) {
        // Passing null as the scope makes JAXBElement treat this as a global element, not one
        // local to a class. A null value is allowed and makes isNil() return true.
        return new JAXBElement<String>(_AddressLine2_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code
     * >}
     */
    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", name = "AddressLine3")
    public JAXBElement<String> createAddressLine3(String value) {
        return new JAXBElement<String>(_AddressLine3_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code
     * >}
     */
    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", name = "AddressLine1")
    public JAXBElement<String> createAddressLine1(String value) {
        return new JAXBElement<String>(_AddressLine1_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code
     * >}
     */
    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", name = "AddressLine4")
    public JAXBElement<String> createAddressLine4(String value) {
        return new JAXBElement<String>(_AddressLine4_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code
     * >}
     */
    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", name = "HolderName")
    public JAXBElement<String> createHolderName(String value) {
        return new JAXBElement<String>(_HolderName_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link FinancialInfo
     * }{@code >}
     */
    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", name = "FinancialInfo")
    public JAXBElement<FinancialInfo> createFinancialInfo(FinancialInfo value) {
        // This overload wraps an existing FinancialInfo as the global FinancialInfo element. The
        // no-argument createFinancialInfo above returns a bare instance instead; the two differ
        // only by parameter list.
        return new JAXBElement<FinancialInfo>(_FinancialInfo_QNAME, FinancialInfo.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link XMLGregorianCalendar
     * }{@code >}
     */
    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", name = "EndDate")
    public JAXBElement<XMLGregorianCalendar> createEndDate(XMLGregorianCalendar value) {
        // The calendar is wrapped as given. Its own fields and time zone decide what is written;
        // this method does no formatting.
        return new JAXBElement<XMLGregorianCalendar>(_EndDate_QNAME, XMLGregorianCalendar.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code
     * >}
     */
    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", name = "Name")
    public JAXBElement<String> createName(String value) {
        return new JAXBElement<String>(_Name_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code
     * >}
     */
    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", name = "ExpiryDate")
    public JAXBElement<String> createExpiryDate(String value) {
        // Unlike EndDate and StartDate, ExpiryDate is carried as a plain String. No date format is
        // parsed or checked when it is built or read.
        return new JAXBElement<String>(_ExpiryDate_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link XMLGregorianCalendar
     * }{@code >}
     */
    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", name = "ContactStartDate")
    public JAXBElement<XMLGregorianCalendar> createContactStartDate(XMLGregorianCalendar value) {
        // ContactStartDate wraps the same calendar type as StartDate but under its own element
        // name. The two are not interchangeable in the XML.
        return new JAXBElement<XMLGregorianCalendar>(_ContactStartDate_QNAME, XMLGregorianCalendar.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code
     * >}
     */
    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", name = "Number")
    public JAXBElement<String> createNumber(String value) {
        return new JAXBElement<String>(_Number_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code
     * >}
     */
    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", name = "Value")
    public JAXBElement<String> createValue(String value) {
        return new JAXBElement<String>(_Value_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link XMLGregorianCalendar
     * }{@code >}
     */
    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", name = "StartDate")
    public JAXBElement<XMLGregorianCalendar> createStartDate(XMLGregorianCalendar value) {
        return new JAXBElement<XMLGregorianCalendar>(_StartDate_QNAME, XMLGregorianCalendar.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code
     * >}
     */
    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", name = "SecureCode")
    public JAXBElement<String> createSecureCode(String value) {
        return new JAXBElement<String>(_SecureCode_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code
     * >}
     */
    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", name = "OldValue")
    public JAXBElement<String> createOldValue(String value) {
        return new JAXBElement<String>(_OldValue_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code
     * >}
     */
    @XmlElementDecl(namespace = "http://xmlns.qtel.com.qa/QEF/Common/CommonTypes", name = "Type")
    public JAXBElement<String> createType(String value) {
        // Type is a global element here. Local elements named Type inside other classes, such as
        // PaymentMethod, are bound as fields and do not pass through this method.
        return new JAXBElement<String>(_Type_QNAME, String.class, null, value);
    }

}
