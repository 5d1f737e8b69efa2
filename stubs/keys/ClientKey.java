/* Stand-in for Play services' client key: an identity for one API's client. */
package keys;

public class ClientKey {}
