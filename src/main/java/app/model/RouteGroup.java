/*
 * Mutable group with a number, name and description, holding a list of routes.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class RouteGroup {
    private String number;
    private String name;
    private String description;
    /**
     * The list is never replaced; routes are added through the list that getRoutes returns, which
     * starts empty.
     */
    private final List<Route> routes = new ArrayList<Route>();

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Route> getRoutes() {
        return routes;
    }
}
