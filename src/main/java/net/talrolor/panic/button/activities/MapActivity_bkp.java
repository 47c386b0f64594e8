/*
 * Declares an empty class with no fields or methods.
 */
package net.talrolor.panic.button.activities;

public class MapActivity_bkp  {
}
