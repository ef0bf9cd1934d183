/*
 * Declares an empty utility class with no members.
 */
package pt.alverix.etpos.drivers.generic;

public class DotMatrixUtils {}
