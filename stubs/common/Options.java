/* Stand-in for Play services' API options. */
package common;

public class Options {}
