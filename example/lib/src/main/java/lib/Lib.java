/*
 * Declares an empty public class whose only member is the implicit public no-argument constructor.
 */
package lib;

public class Lib {}
