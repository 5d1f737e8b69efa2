/* Stand-in for Play services' client settings. */
package common;

public class Settings {}
