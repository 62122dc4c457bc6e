package com.raltarel.q.administration.api;

/**
 * A class used to validate Unit Template names.
 */
public class UnitTemplateNameValidator {

	/**
	 * Whole-string match: a letter first, at least two characters, then letters, digits, '-' or
	 * '_'. "a" fails, "a1" passes.
	 */
	public static boolean isNameValid(String name) {
		return name.matches("[a-zA-Z]+[a-zA-Z0-9\\-\\_]+");
	}
}
