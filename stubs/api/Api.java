/* Stand-in for Play services' API descriptor: its name, client factory and client key. */
package api;

import factory.Factory;

import keys.ClientKey;

public class Api {
    public final String name;
    public final Factory factory;
    public final ClientKey clientKey;

    public Api(String name, Factory factory, ClientKey clientKey) {
        this.name = name;
        this.factory = factory;
        this.clientKey = clientKey;
    }
}
