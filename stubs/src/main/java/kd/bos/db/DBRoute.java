/*
 * Stands in for the platform's database route; every route leads to the one embedded database.
 */
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute("base");

    public static final DBRoute basedata = new DBRoute("basedata");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
