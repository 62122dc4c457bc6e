package com.raltarel.qp.core.domain.aaa;

/**
 * Interface defining configuration parameters. These parameters is associated
 * to either a specific application or a module, or
 * to site level or the entire Q-Suite.
 */
public interface ConfigurationParameter extends SystemParameter {

  /**
   * Sets the value of the parameter.
   *
   * @param value the new value
   */
  public void setValue(String value);

  /**
   * Gets the default value of the parameter.
   *
   * @return the default value
   */
  public String getDefaultValue();

  /**
   * Gets the type of the parameter value.
   *
   * @return the value type
   */
  public ValueType getValueType();

  /**
   * Gets the regex to validate this parameter value.
   *
   * @return the validation reg exp
   */
  public String getValidationRegExp();

  /**
   * Whether this parameter can be modified by the user or not.
   *
   * @return the Boolean
   */
  public Boolean isReadOnly();

  /**
   * Whether this parameter is visible to the user or not.
   *
   * @return the Boolean
   */
  public Boolean isVisible();

  /**
   * Gets the view order.
   *
   * @return the view order
   */
  public Integer getViewOrder();

  /**
   * Gets the group header.
   *
   * @return the group header
   */
  public String getGroupHeader();

  /**
   * The enum Value type.
   */
  public enum ValueType {
    /**
     * String value type.
     */
    STRING,
    /**
     * Integer value type.
     */
    INTEGER,
    /**
     * Boolean value type.
     */
    BOOLEAN,
    /**
     * Password value type.
     */
    PASSWORD,
    /**
     * Option value type.
     */
    OPTION
  }
}
