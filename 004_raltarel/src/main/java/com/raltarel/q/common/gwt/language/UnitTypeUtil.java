package com.raltarel.q.common.gwt.language;

/**
 * Utility to localize unit store categories
 * 
 * 
 */
public class UnitTypeUtil {
  
  /**
   * The constant names are the unit type strings accepted by getCategoryLabel and returned by
   * getAllCategories, so renaming one changes both.
   */
  private static enum unitTranslation {
    ENTRY_POINT("label.entryPoints"), 
    SERVICE_POINT("label.servicePoints"), 
    DISPLAY_POINT("label.presentationPoints"), 
    DEVICE_CONTROLLER("label.deviceControllers"), 
    DETECTION_POINT("label.detectionPoints"),
    CUSTOM("label.customUnitTemplate");
    
    private final String translationLabel;
    
    private unitTranslation(String translationLabel) {
      this.translationLabel = translationLabel;
    }

    public String getTranslationLabel() {
      return translationLabel;
    }
    
    
  }
  
  /**
   * Get translated string for categoryLabel
   * @param unitType the enum descriptor to be translated
   * @param language to be translated to
   * @return translation of the category label
   */
  public static String getCategoryLabel(String unitType, QLanguage language) {
    // translate unit type based on unitType enum
    unitTranslation type = unitTranslation.valueOf(unitType);
    // valueOf above is case-sensitive and throws IllegalArgumentException for an unknown name and
    // NullPointerException for null.
    return language.get(type.getTranslationLabel());
  }
  

  
  public static String[] getAllCategories() {
    unitTranslation[] categoriesE = unitTranslation.values();
    int len = categoriesE.length;
    String[] categories = new String[len];
    
    int i = 0;
    for(unitTranslation unitType : categoriesE) {
      // Returns constant names in declaration order, not translated labels.
      categories[i] = unitType.toString();
      i++;
    }
    return categories;
  }
  
}
