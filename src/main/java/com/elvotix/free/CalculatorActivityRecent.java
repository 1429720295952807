/*
 * Adds nothing to CalculatorActivity: it is a separately named activity with the same behaviour.
 */
package com.elvotix.free;

public class CalculatorActivityRecent extends CalculatorActivity {

}
